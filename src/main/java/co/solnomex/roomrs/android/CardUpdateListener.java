package co.solnomex.roomrs.android;

import locklib.CardChangeListener;
import locklib.LockCard;

import java.util.ArrayList;

/**
 * Card change callbacks are ignored. Only the inherited message handling is used.
 */
public final class CardUpdateListener extends CardChangeListener {
    @Override
    public final void onCardsAdded(ArrayList<LockCard> arrayList) {
    }

    @Override
    public final void onCardsRemoved(ArrayList<LockCard> arrayList) {
    }

    @Override
    public final void onCardsUpdated(ArrayList<LockCard> arrayList) {
    }
}
