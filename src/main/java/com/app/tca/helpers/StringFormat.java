package com.app.tca.helpers;

/**
 * Lays text out in lines of a fixed number of characters for the monospaced receipts. Each line is
 * padded with spaces to the full width as the alignment asks and ends in "\n", so the results of
 * successive calls can be joined as they are.
 */
public class StringFormat {

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    private final int maxChars;
    private final Alignment alignment;

    public StringFormat(int maxChars, Alignment alignment) {
        this.maxChars = maxChars;
        this.alignment = alignment;
    }

    /**
     * Every "\n" in the text starts a new line (a final "\n" ends the last one), and a line longer
     * than the width is broken at its last space that fits, or at the width when it has none.
     * Empty text gives "".
     */
    public String format(String text) {
        StringBuilder out = new StringBuilder();
        if (text.isEmpty()) {
            return "";
        }
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        for (String line : text.split("\n", -1)) {
            while (line.length() > maxChars) {
                int cut = line.lastIndexOf(' ', maxChars);
                if (cut <= 0) {
                    out.append(pad(line.substring(0, maxChars)));
                    line = line.substring(maxChars);
                } else {
                    out.append(pad(line.substring(0, cut)));
                    line = line.substring(cut + 1);
                }
            }
            out.append(pad(line));
        }
        return out.toString();
    }

    private String pad(String line) {
        int space = maxChars - line.length();
        int left;
        switch (alignment) {
            case CENTER:
                left = space / 2;
                break;
            case RIGHT:
                left = space;
                break;
            default:
                left = 0;
                break;
        }
        StringBuilder padded = new StringBuilder();
        for (int i = 0; i < left; i++) {
            padded.append(' ');
        }
        padded.append(line);
        for (int i = left; i < space; i++) {
            padded.append(' ');
        }
        return padded.append('\n').toString();
    }
}
