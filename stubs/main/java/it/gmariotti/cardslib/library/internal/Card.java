// Stand-in for the cardslib library's Card (not served by any registry here): only the members this app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
    private String title;
    private boolean shadow;
    private CardHeader header;
    private int innerLayout;

    public Card(Context context) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public boolean isShadow() {
        return shadow;
    }

    public void addCardHeader(CardHeader header) {
        this.header = header;
    }

    public CardHeader getCardHeader() {
        return header;
    }

    /** Layout resource shown instead of the title; 0 means none. */
    public void setInnerLayout(int layoutResId) {
        this.innerLayout = layoutResId;
    }

    public int getInnerLayout() {
        return innerLayout;
    }
}
