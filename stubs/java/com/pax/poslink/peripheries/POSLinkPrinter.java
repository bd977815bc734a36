package com.pax.poslink.peripheries;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the PAX POSLink SDK's printer (the receipt printer built into the PAX terminal).
 * What it is given is appended to the file named by the system property pax.printer.out (default
 * target/pax-printer.txt, relative to the working directory): for each print a header line and
 * the bitmap drawn in characters ('#' for dark), and a line for each paper cut. The listener is
 * called on the caller's thread once the print is written.
 */
public class POSLinkPrinter {

    /** Told how a print ended. */
    public interface PrintListener {
        void onSuccess();

        void onError(ProcessResult processResult);
    }

    // At most this many characters a line; a character stands for a cell twice as high as wide.
    private static final int COLUMNS = 96;

    private static POSLinkPrinter instance;

    private int gray;

    public static synchronized POSLinkPrinter getInstance(Context context) {
        if (instance == null) {
            instance = new POSLinkPrinter();
        }
        return instance;
    }

    /** Print darkness, as the model wants it (4 on E800, 500 elsewhere). */
    public void setGray(int gray) {
        this.gray = gray;
    }

    public void print(Bitmap bitmap, PrintListener listener) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int cell = Math.max(1, (width + COLUMNS - 1) / COLUMNS);
            StringBuilder text = new StringBuilder();
            text.append("---- print ").append(now()).append(' ').append(width).append('x').append(height)
                    .append(" gray ").append(gray).append(" ----\n");
            for (int top = 0; top < height; top += 2 * cell) {
                StringBuilder line = new StringBuilder();
                for (int left = 0; left < width; left += cell) {
                    line.append(dark(pixels, width, height, left, top, cell) ? '#' : ' ');
                }
                int end = line.length();
                while (end > 0 && line.charAt(end - 1) == ' ') {
                    end--;
                }
                text.append(line, 0, end).append('\n');
            }
            append(text.toString());
        } catch (IOException | RuntimeException e) {
            listener.onError(new ProcessResult("-1", String.valueOf(e.getMessage())));
            return;
        }
        listener.onSuccess();
    }

    public void cutPaper(int mode) {
        try {
            append("---- cut paper (mode " + mode + ") ----\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Whether any opaque pixel of the cell (cell wide, 2 cells high) is darker than mid-gray. */
    private static boolean dark(int[] pixels, int width, int height, int left, int top, int cell) {
        for (int y = top; y < Math.min(height, top + 2 * cell); y++) {
            for (int x = left; x < Math.min(width, left + cell); x++) {
                int p = pixels[y * width + x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && luminance < 128) {
                    return true;
                }
            }
        }
        return false;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static synchronized void append(String text) throws IOException {
        File file = new File(System.getProperty("pax.printer.out", "target/pax-printer.txt"));
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        Writer out = new FileWriter(file, true);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }
}
