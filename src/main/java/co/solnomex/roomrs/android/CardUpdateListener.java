/*
 * Subclasses the library's card messaging service with empty handlers, so card additions, removals
 * and updates delivered to it are received and ignored.
 */
package co.solnomex.roomrs.android;

import app.booking.Booking;
import app.booking.CardMessagingService;

import java.util.ArrayList;

public final class CardUpdateListener extends CardMessagingService {
    @Override
    public final void onCardsAdded(ArrayList<Booking> arrayList) {
    }

    @Override
    public final void onCardsRemoved(ArrayList<Booking> arrayList) {
    }

    @Override
    public final void onCardsUpdated(ArrayList<Booking> arrayList) {
    }
}
