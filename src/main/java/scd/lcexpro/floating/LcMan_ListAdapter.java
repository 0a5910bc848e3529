package scd.lcexpro.floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import scd.lcexpro.R;

/** 
 * I try to make a general ListViewAdapter but actually it is quite complex:
 * 1. Many cases of need two widgets(TextView or ImageView) at row appear
 * 2. Many cases of need different control on row and not appear
 * 3. Many cases of need vertical style different from horizental style(ex: swipe page mode of manager)
 * ==> I finally choose flag number to do these work effectly
*/ 

public class LcMan_ListAdapter extends BaseAdapter {
    private final Context context;
    private List<LcMan_ListItem> itemsList;

    private final SharedPreferences pref;
    private static final String LC_PREFS = "LC_preferences";
    private static final String LC_TEXTSIZE = "LC_textsize";

    private int mode = 0;  // default value 0 = LcMan ListDialog; 2 = ImageListDialog
    
    // Constructions
    public LcMan_ListAdapter(Context context, List<LcMan_ListItem> list) {
        this.context = context;
        this.itemsList = list;
        pref = context.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
    }
    
    public LcMan_ListAdapter(Context context, List<LcMan_ListItem> list, int mode) {
        this.context = context;
        this.itemsList = list;
        this.mode = mode;

        // Mode 1 for log
        // Mode 2 for viewer
        // Mode 3 for manager list
        pref = context.getSharedPreferences(LC_PREFS, Context.MODE_PRIVATE);
    }
    
    // Getters / Setters
    public List<LcMan_ListItem> getList() {
        return itemsList;
    }

    public void setList(List<LcMan_ListItem> list) {
        this.itemsList = list;
    }

    @Override
    public int getCount() {
        return itemsList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it is not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LcMan_ListItem item = itemsList.get(position);

        // Inflate a new row only when there is no view to reuse
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Modes 0 and 1 use the plain row. Mode 2 and above use the extended row, which holds
            // the second text and icon ids used below.
            if (mode <= 1) {
                convertView = inflater.inflate(R.layout.lcman_list_row, null);
            }

            if (mode >= 2) {
                convertView = inflater.inflate(R.layout.lcman_list_row_extended, null);
            }
        }   

        // The tag is set on every bind so a reused row always points to its current item.
        convertView.setTag(item);

        // Alternating row colors; skin 9 uses a darker pair
        int evenColor = 0xFF282626;
        int oddColor = 0xFF383636;
        
        if (item.skin == 9) {
            evenColor = 0xFF000000;
            oddColor = 0xFF302E2E;
        } 
        
        // Even positions take evenColor and odd positions take oddColor.
        int parity = position % 2;
        // The text size is read from preferences on every bind, defaulting to 14 dp.
        int textSize = pref.getInt(LC_TEXTSIZE, 14);
       
        // 1st TextView
        String text = item.getText();
        if (text != null) {
            TextView textView = convertView.findViewById(R.id.lclistrow_text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            textView.setText(text);

            // The grey text applies to skin 9 only outside log mode (1) and manager mode (3).
            if (item.skin == 9 && mode != 1 && mode != 3) {
                textView.setTextColor(0xFF909090);
            }
        } 
        
        // 1st ImageView; an item without an icon clears the one a reused row may still show
        Drawable icon = item.getIcon();
        ImageView iconView = convertView.findViewById(R.id.lclistrow_icon);
        iconView.setImageDrawable(icon);
        
        // For log highlighting
        int logColor = 0xFF383636;
        // In log mode every item must carry text, because it is matched here without a null check.
        if (mode == 1) {
            // Levels are tested in the order V, D, I, W, E, F and the first match wins. A level
            // matches as "X/", a leading "X(", or " X ". A line containing both " W " and "E/" is
            // coloured as W. Unmatched lines keep 0xFF383636. The colour is also stored on the
            // item.
            if (text.contains("V/") || text.startsWith("V(") || text.contains(" V ")) {
                logColor = 0xFF004656;
                item.setBgColor(logColor);
            } else if (text.contains("D/") || text.startsWith("D(") || text.contains(" D ")) {
                logColor = 0xFF284656;
                item.setBgColor(logColor);
            } else if (text.contains("I/") || text.startsWith("I(") || text.contains(" I ")) {
                logColor = 0xFF285626;
                item.setBgColor(logColor);
            } else if (text.contains("W/") || text.startsWith("W(") || text.contains(" W ")) {
                logColor = 0xFF585626;
                item.setBgColor(logColor);
            } else if (text.contains("E/") || text.startsWith("E(") || text.contains(" E ")) {
                logColor = 0xFF583616;
                item.setBgColor(logColor);
            } else if (text.contains("F/") || text.startsWith("F(") || text.contains(" F ")) {
                logColor = 0xFF582626;
                item.setBgColor(logColor);
            } else {
                item.setBgColor(logColor);
            }
        }
        
        // 2nd Text View
        if (mode >= 2) {
            text = item.getText2();
            if (text != null) {
                TextView textView = convertView.findViewById(R.id.lclistrow_text2);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                textView.setText(text);

                if (item.skin == 9 && mode != 3) {
                    textView.setTextColor(0xFF909090);
                }
            }

            // 2nd ImageView, cleared likewise
            icon = item.getIcon2();
            ImageView icon2View = convertView.findViewById(R.id.lclistrow_icon2);
            icon2View.setImageDrawable(icon);
        }
        
        // Row colour
        if (parity == 0) {
            // In log mode the level colour replaces both alternating colours, so log rows are not
            // striped.
            if (mode == 1) {
                evenColor = logColor;
            }
            convertView.setBackgroundColor(evenColor);
        } else {
            if (mode == 1) {
                oddColor = logColor;
            }
            convertView.setBackgroundColor(oddColor);
        }
        
        // The item's position is refreshed on every bind, since a list change can move it.
        item.setPosition(position);
        return convertView;
    }
}
