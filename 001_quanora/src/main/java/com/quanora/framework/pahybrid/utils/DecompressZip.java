/*
 * Thin subclass that only forwards the zip stream and target directory to the basiclibrary
 * DecompressZip constructor.
 */
package com.quanora.framework.pahybrid.utils;

import java.io.InputStream;

/**
 * 把 zip 数据流解压到目录，即 basiclibrary 的 DecompressZip
 */
public class DecompressZip extends com.quanora.framework.basiclibrary.utils.DecompressZip {

    public DecompressZip(InputStream zipStream, String targetDir) {
        super(zipStream, targetDir);
    }
}
