/*
 * A SAX handler that turns an XML byte array into nested maps. startElement pushes a new map and
 * text buffer, characters appends to the top buffer, and endElement pops both and stores the
 * element under its name in the parent map; the root's map becomes the result. parseData resets
 * this state first, so one handler can parse several documents one after another.
 */
package com.quanora.framework.basiclibrary.http.datahandle;

import com.quanora.framework.basiclibrary.http.util.PAHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * SAX 解析 XML 数据为 PAHashMap：根元素的子元素为键；只有文字的元素值为 String，
 * 含子元素的元素值为 PAHashMap，同名的兄弟元素值合为 List
 */
public class PADataHandler extends DefaultHandler {

	private PAHashMap<String, Object> mObjectMap;

	//正在解析的元素对应的 map（栈顶为当前元素）
	private final LinkedList<PAHashMap<String, Object>> mMapStack = new LinkedList<PAHashMap<String, Object>>();

	private final LinkedList<StringBuilder> mTextStack = new LinkedList<StringBuilder>();

	/**
	 * 解析 XML 数据，不是 XML 时抛出异常
	 */
	public void parseData(byte[] data) throws Exception {
		// The reset means that stacks left half-built by a failed earlier parse are cleared, and
		// getObjectMap stays null until the root closes.
		mObjectMap = null;
		mMapStack.clear();
		mTextStack.clear();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(data), this);
	}

	/**
	 * @return 解析结果，未解析时为 null
	 */
	public PAHashMap<String, Object> getObjectMap() {
		return mObjectMap;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Attributes are ignored; only child elements and text reach the result.
		mMapStack.push(new PAHashMap<String, Object>());
		mTextStack.push(new StringBuilder());
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!mTextStack.isEmpty()) {
			mTextStack.peek().append(ch, start, length);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String qName) {
		PAHashMap<String, Object> map = mMapStack.pop();
		// Text is trimmed, so whitespace between child elements disappears; an element that has
		// child elements loses its own text.
		String text = mTextStack.pop().toString().trim();
		// An empty stack after the pop means the root has closed; the root's own name is not
		// stored anywhere.
		if (mMapStack.isEmpty()) {
			//根元素结束
			mObjectMap = map;
			return;
		}
		// A leaf becomes its trimmed text: <a><b>1</b></a> gives the root map {b="1"}, and an
		// empty leaf gives an empty string.
		Object value = map.isEmpty() ? text : map;
		PAHashMap<String, Object> parent = mMapStack.peek();
		// Uses the local name, or the qualified name when the parser is not namespace-aware and
		// leaves localName empty.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		Object old = parent.get(name);
		// A second sibling with the same name turns the value into a list in document order, so
		// two <c> elements give c=[first, second]; a third is appended to that list.
		if (old == null) {
			parent.put(name, value);
		} else if (old instanceof List) {
			((List<Object>) old).add(value);
		} else {
			List<Object> list = new ArrayList<Object>();
			list.add(old);
			list.add(value);
			parent.put(name, list);
		}
	}
}
