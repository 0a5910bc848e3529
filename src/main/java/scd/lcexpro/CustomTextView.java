/*
 * Keeps parallel lists of link texts and click spans, filled by addLink, and applies them only
 * when setTextWithLink builds the text. Every occurrence of each registered text is wrapped in a
 * span that forwards clicks and drawing to the registered span. The link movement method is then
 * set so those spans respond to touches.
 */
package scd.lcexpro;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * TextView whose setTextWithLink turns every occurrence of each text given to addLink into a
 * link. Plain setText shows no links.
 */
public class CustomTextView extends AppCompatTextView {

    /**
     * Parallel to mLinkSpans: index i of both lists describes one link, so addLink always adds to
     * both and the two sizes stay equal.
     */
    private final List<String> mLinkTexts = new ArrayList<>();
    private final List<ClickableSpan> mLinkSpans = new ArrayList<>();

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addLink(String text, ClickableSpan span) {
        mLinkTexts.add(text);
        mLinkSpans.add(span);
    }

    public void setTextWithLink(String text) {
        SpannableString sp = new SpannableString(text);
        for (int i = 0; i < mLinkTexts.size(); i++) {
            String link = mLinkTexts.get(i);
            final ClickableSpan span = mLinkSpans.get(i);
            // A span object marks one range only, so each occurrence gets its own span that
            // forwards to the added one.
            for (int index = text.indexOf(link); index >= 0; index = text.indexOf(link, index + link.length())) {
                sp.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        span.onClick(view);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        span.updateDrawState(ds);
                    }
                }, index, index + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Without LinkMovementMethod the ClickableSpans are drawn, but taps on them are not
        // delivered to onClick.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(sp);
    }
}
