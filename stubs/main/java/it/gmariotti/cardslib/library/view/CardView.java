// Stand-in for the cardslib library's CardView (not served by any registry here): only the members this app calls.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/** Shows a Card: a header row (title and other button), then the card title or its inner layout. */
public class CardView extends LinearLayout {
    private Card card;
    private Card builtCard;
    private int builtInnerLayout;
    private TextView headerTitleView;
    private ImageButton otherButton;
    private TextView titleView;
    private View innerView;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setCard(Card card) {
        this.card = card;
        build();
    }

    public void replaceCard(Card card) {
        setCard(card);
    }

    /** Updates the shown card; keeps an already inflated inner view when card and layout are unchanged. */
    public void refreshCard(Card card) {
        this.card = card;
        if (card != null && card == builtCard && card.getInnerLayout() == builtInnerLayout) {
            update();
        } else {
            build();
        }
    }

    /** The inflated inner layout of the card, or null when it has none. */
    public View getInternalInnerView() {
        return innerView;
    }

    private void build() {
        removeAllViews();
        headerTitleView = null;
        otherButton = null;
        titleView = null;
        innerView = null;
        builtCard = card;
        builtInnerLayout = card == null ? 0 : card.getInnerLayout();
        if (card == null) {
            return;
        }
        Context context = getContext();
        if (card.getCardHeader() != null) {
            LinearLayout headerRow = new LinearLayout(context);
            headerRow.setOrientation(HORIZONTAL);
            headerTitleView = new TextView(context);
            headerRow.addView(headerTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            otherButton = new ImageButton(context);
            otherButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CardHeader header = card == null ? null : card.getCardHeader();
                    if (header != null && header.getOtherButtonClickListener() != null) {
                        header.getOtherButtonClickListener().onButtonItemClick(card, v);
                    }
                }
            });
            headerRow.addView(otherButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            addView(headerRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (builtInnerLayout != 0) {
            innerView = LayoutInflater.from(context).inflate(builtInnerLayout, this, false);
            addView(innerView);
        } else {
            titleView = new TextView(context);
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        update();
    }

    private void update() {
        if (card == null) {
            return;
        }
        CardHeader header = card.getCardHeader();
        if (header != null && headerTitleView != null) {
            headerTitleView.setText(header.getTitle());
            if (header.getOtherButtonDrawable() != 0) {
                otherButton.setImageResource(header.getOtherButtonDrawable());
            } else {
                otherButton.setImageDrawable(null);
            }
            otherButton.setVisibility(header.isOtherButtonVisible() ? VISIBLE : GONE);
        }
        if (titleView != null) {
            titleView.setText(card.getTitle());
        }
        if (Build.VERSION.SDK_INT >= 21) {
            setElevation(card.isShadow() ? 4 * getResources().getDisplayMetrics().density : 0);
        }
    }
}
