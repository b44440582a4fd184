// Stand-in for MuPDF's MuPDFCore: opens a PDF file and counts its pages (it renders nothing).
package com.artifex.mupdflib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * The page count comes from scanning the file's text for page objects, inflating compressed
 * streams if none are found. It is at least 1 even when nothing matches, whereas MuPDF parses the
 * page tree and renders pages.
 */
public class MuPDFCore {
    private final int pages;

    public MuPDFCore(Context context, String filename) throws Exception {
        RandomAccessFile f = new RandomAccessFile(filename, "r");
        byte[] b = new byte[(int) f.length()];
        f.readFully(b);
        f.close();
        String s = new String(b, "ISO-8859-1");
        if (!s.startsWith("%PDF")) throw new Exception("Not a PDF: " + filename);
        int n = count(s);
        if (n == 0) {
            // Page objects packed in compressed object streams: search the inflated streams too.
            StringBuilder t = new StringBuilder();
            Matcher m = Pattern.compile("(?<!end)stream\r?\n").matcher(s);
            while (m.find()) {
                int end = s.indexOf("endstream", m.end());
                if (end < 0) break;
                Inflater inf = new Inflater();
                inf.setInput(b, m.end(), end - m.end());
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                try {
                    for (int k; !inf.finished() && (k = inf.inflate(buf)) > 0; ) o.write(buf, 0, k);
                } catch (Exception notFlate) {
                    // not a Flate stream: skipped
                }
                inf.end();
                t.append(o.toString("ISO-8859-1"));
            }
            n = count(t.toString());
        }
        pages = Math.max(n, 1);
    }

    /** The number of "/Type /Page" objects, else the largest "/Count" (the page tree's root). */
    private static int count(String s) {
        int n = 0;
        Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(s);
        while (m.find()) n++;
        if (n > 0) return n;
        m = Pattern.compile("/Count\\s+(\\d+)").matcher(s);
        while (m.find()) n = Math.max(n, Integer.parseInt(m.group(1)));
        return n;
    }

    public int countPages() {
        return pages;
    }
}
