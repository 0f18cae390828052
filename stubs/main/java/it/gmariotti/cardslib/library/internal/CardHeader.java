// Stand-in for the cardslib library's CardHeader (not served by any registry here): only the members this app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {

    public interface OnClickCardHeaderOtherButtonListener {
        void onButtonItemClick(Card card, View view);
    }

    private String title;
    private boolean otherButtonVisible;
    private int otherButtonDrawable;
    private OnClickCardHeaderOtherButtonListener otherButtonClickListener;

    public CardHeader(Context context) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setOtherButtonVisible(boolean visible) {
        this.otherButtonVisible = visible;
    }

    public boolean isOtherButtonVisible() {
        return otherButtonVisible;
    }

    public void setOtherButtonDrawable(int resId) {
        this.otherButtonDrawable = resId;
    }

    public int getOtherButtonDrawable() {
        return otherButtonDrawable;
    }

    public void setOtherButtonClickListener(OnClickCardHeaderOtherButtonListener listener) {
        this.otherButtonClickListener = listener;
    }

    public OnClickCardHeaderOtherButtonListener getOtherButtonClickListener() {
        return otherButtonClickListener;
    }
}
