/*
 * Shows a note screen with a header line that opens a web forum thread in a browser when its link
 * is tapped, and a body filled from an app asset named by the launching intent's "ASSETS_FILENAME"
 * extra. onCreate drives everything: it removes the title bar, inflates the layout, attaches the
 * link with setLink, and then loads the body text through readAssetsFile.
 */
package scd.lcexpro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.InputStreamReader;

public class ActivityNote extends Activity {

	/**
	 * Reads a whole asset into a String in chunks of 1024 characters. Any failure is swallowed and
	 * the text read so far is returned, which is empty if the open itself failed.
	 */
	public String readAssetsFile(String aNoteName) {
	    StringBuilder buf = new StringBuilder();
	    try { 
			InputStreamReader reader = new InputStreamReader(getAssets().open(aNoteName)); 
	    	char[] buffer = new char[1024];
			int charsRead;
	    	// read returns -1 at end of stream, so the loop stops there; a zero-length read would
	    	// also end it.
	    	while((charsRead = reader.read(buffer)) > 0)
	    		buf.append(buffer, 0, charsRead);
	    	reader.close();
	    } catch (Exception e){
	    }
	    return buf.toString();
	}
	
	/**
	 * Wraps str in a Spannable, then searches for substr with indexOf and calls setSpan with the
	 * one given ClickableSpan at each match found. Each new search starts at index + 1 rather than
	 * after the match, so overlapping matches are also visited: "aaa" searched for "aa" hits
	 * offsets 0 and 1.
	 */
	public Spannable setLink(String str, String substr, ClickableSpan click) {
		Spannable sp = SpannableStringBuilder.valueOf(str);	
        int sublen = substr.length();
        int index = str.indexOf(substr);
        while (index >= 0) {
            sp.setSpan(click, index, index + sublen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = str.indexOf(substr, index + 1);
        }
		return sp;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_note);
        
        final TextView headerView = findViewById(R.id.note_header);
        // Without LinkMovementMethod, taps on the TextView never reach the ClickableSpan's
        // onClick.
        headerView.setMovementMethod(LinkMovementMethod.getInstance());
        ClickableSpan click = new ClickableSpan() {
        	@Override
        	public void onClick(View v) {
        		Intent intent = new Intent();
        		intent.setAction(android.content.Intent.ACTION_VIEW);
        		intent.addCategory(Intent.CATEGORY_BROWSABLE);
        		intent.setData(Uri.parse("http://forum.xda-developers.com/showthread.php?t=1688531"));
        		startActivity(intent);
        	}
        };
        String header = getResources().getString(R.string.join_the_discussion);
        headerView.setText(setLink(header, "xda-developers.com", click));
        
    	CustomTextView note = findViewById(R.id.note_content);
    	// The asset name comes only from the launching intent's extra, so the caller must put it
    	// there for any text to appear.
    	note.setText(readAssetsFile(getIntent().getStringExtra("ASSETS_FILENAME")));
	}
	
}
