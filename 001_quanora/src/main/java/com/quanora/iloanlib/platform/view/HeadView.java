/*
 * A title bar made of a left back button and text, a title shown as text or image, and a right
 * button or text. The constructor wires both left views to onClickLeftButton with leftCallback,
 * both right views to onClickRightButton with rightCallback, and the title text or image to
 * onClickTitleText. A click is dropped while no listener is set. onHeader lets a page set the
 * title, back visibility and right item in one call, and it stores the callback strings that later
 * clicks pass on.
 */
package com.quanora.iloanlib.platform.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanora.iloanlib.R;

/**
 * 通用标题栏: 左按钮、标题、右按钮; 点击交给 OnTitleBarClickListener, 左右按钮带上h5设置的回调
 */
public class HeadView extends RelativeLayout {

	public interface OnTitleBarClickListener {
		void onClickLeftButton(String callback);

		void onClickRightButton(String callback);

		void onClickTitleText();
	}

	private ImageButton backBtn;
	private TextView leftText;
	private TextView titleText;
	private ImageView titleImg;
	private ImageButton rightBtn;
	private TextView rightText;
	private OnTitleBarClickListener onTitleBarClickListener;
	private String leftCallback;
	private String rightCallback;

	public HeadView(Context context) {
		this(context, null);
	}

	public HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with attachToRoot true adds the layout's views as children of this view, which
		// is why the findViewById calls below can find them.
		LayoutInflater.from(context).inflate(R.layout.head_view, this, true);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		leftText = (TextView) findViewById(R.id.head_left_text);
		titleText = (TextView) findViewById(R.id.head_title);
		titleImg = (ImageView) findViewById(R.id.head_title_img);
		rightBtn = (ImageButton) findViewById(R.id.head_right_btn);
		rightText = (TextView) findViewById(R.id.head_right_text);

		// The listeners read the listener and callback fields at click time, so values set later
		// take effect without registering the listeners again.
		OnClickListener leftClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTitleBarClickListener != null)
					onTitleBarClickListener.onClickLeftButton(leftCallback);
			}
		};
		OnClickListener rightClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTitleBarClickListener != null)
					onTitleBarClickListener.onClickRightButton(rightCallback);
			}
		};
		OnClickListener titleClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onTitleBarClickListener != null)
					onTitleBarClickListener.onClickTitleText();
			}
		};
		backBtn.setOnClickListener(leftClick);
		leftText.setOnClickListener(leftClick);
		rightBtn.setOnClickListener(rightClick);
		rightText.setOnClickListener(rightClick);
		titleText.setOnClickListener(titleClick);
		titleImg.setOnClickListener(titleClick);
	}

	/**
	 * The title text and image exclude each other: showing one sets the other to GONE.
	 */
	public void setTitle(String title) {
		titleText.setText(title);
		titleText.setVisibility(View.VISIBLE);
		titleImg.setVisibility(View.GONE);
	}

	public void setTitleImg(int resImgId) {
		titleImg.setImageResource(resImgId);
		titleImg.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.GONE);
	}

	public void setLeftIcon(int iconResId) {
		backBtn.setImageResource(iconResId);
		backBtn.setVisibility(View.VISIBLE);
	}

	public void setLeftText(String text) {
		leftText.setText(text);
		leftText.setVisibility(View.VISIBLE);
	}

	/**
	 * INVISIBLE keeps the back button's layout space, while GONE on the left text removes its
	 * space.
	 */
	public void setLeftInvisiable() {
		backBtn.setVisibility(View.INVISIBLE);
		leftText.setVisibility(View.GONE);
	}

	public void setRightIcon(int iconResId) {
		rightBtn.setImageResource(iconResId);
		rightBtn.setVisibility(View.VISIBLE);
		rightText.setVisibility(View.GONE);
	}

	public void setRightText(String text) {
		rightText.setText(text);
		rightText.setVisibility(View.VISIBLE);
		rightBtn.setVisibility(View.GONE);
	}

	public void setRightInvisiable() {
		rightBtn.setVisibility(View.GONE);
		rightText.setVisibility(View.GONE);
	}

	public OnTitleBarClickListener getOnTitleBarClickListener() {
		return onTitleBarClickListener;
	}

	public void setOnTitleBarClickListener(OnTitleBarClickListener onTitleBarClickListener) {
		this.onTitleBarClickListener = onTitleBarClickListener;
	}

	public String getLeftCallback() {
		return leftCallback;
	}

	/**
	 * h5设置标题栏: isBack为"false"时隐藏返回按钮; 右边优先显示文字, 其次按名称取图标
	 */
	public void onHeader(String title, String isBack, String backCallback, String rightText, String rightIcon,
			String rightCallback, String data) {
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}
		// Only the exact string "false" hides the back button; null, empty or any other value
		// shows it, and the left text is left as it was.
		if ("false".equals(isBack)) {
			setLeftInvisiable();
		} else {
			backBtn.setVisibility(View.VISIBLE);
		}
		// Both callbacks are replaced on every call, even with null, so after a page gives none a
		// click passes null to the listener.
		this.leftCallback = backCallback;
		this.rightCallback = rightCallback;
		// getIdentifier looks up a drawable of that name in the app's package and returns 0 when
		// none exists. An empty name skips the lookup.
		int iconId = TextUtils.isEmpty(rightIcon) ? 0
				: getResources().getIdentifier(rightIcon, "drawable", getContext().getPackageName());
		// Text wins over the icon: rightText "保存" shows the text whatever the icon is. Empty text
		// with an unknown icon name hides both right views.
		if (!TextUtils.isEmpty(rightText)) {
			setRightText(rightText);
		} else if (iconId != 0) {
			setRightIcon(iconId);
		} else {
			setRightInvisiable();
		}
	}
}
