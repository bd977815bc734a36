/*
 * Stand-in for Tooltip (com.tooltip, ViHtarb/Tooltip), which the registry does not serve.
 * Only the members the app calls: Tooltip.Builder(anchor) with its setters, and show(), which
 * puts the text in a rounded popup just under the anchor (above it when there is no room).
 */
package com.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    private final PopupWindow popup;

    private Tooltip(Builder builder) {
        View anchor = builder.anchor;
        Context context = anchor.getContext();

        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, builder.textSize);
        textView.setGravity(builder.textGravity);
        float density = context.getResources().getDisplayMetrics().density;
        textView.setMaxWidth(context.getResources().getDisplayMetrics().widthPixels - (int) (32 * density));
        int padding = (int) builder.padding;
        textView.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(builder.backgroundColor);
        background.setCornerRadius(builder.cornerRadius);
        textView.setBackground(background);

        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A cancelable tooltip goes on a touch outside it (or the back key).
        popup.setOutsideTouchable(builder.cancelable);
        popup.setFocusable(builder.cancelable);
        if (builder.dismissOnClick) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
        }
    }

    private void show(View anchor) {
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Centred on the anchor; the popup window keeps it on screen and flips it above the
        // anchor when it does not fit below.
        int xOffset = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
        popup.showAsDropDown(anchor, xOffset, 0);
    }

    public static class Builder {
        private final View anchor;
        private CharSequence text = "";
        private int backgroundColor = Color.DKGRAY;
        private int textColor = Color.WHITE;
        private boolean cancelable;
        private float textSize = 14f;
        private boolean dismissOnClick;
        private float padding;
        private int textGravity = Gravity.START;
        private float cornerRadius;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Text size in sp.
         */
        public Builder setTextSize(float size) {
            this.textSize = size;
            return this;
        }

        public Builder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        /**
         * Padding in pixels on every side of the text.
         */
        public Builder setPadding(float padding) {
            this.padding = padding;
            return this;
        }

        public Builder setTextGravity(int gravity) {
            this.textGravity = gravity;
            return this;
        }

        /**
         * Corner radius in pixels.
         */
        public Builder setCornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            tooltip.show(anchor);
            return tooltip;
        }
    }
}
