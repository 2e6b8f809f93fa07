/*
 * Gives the card messaging base class a concrete subclass whose add, update and remove callbacks
 * take the changed cards and do nothing with them.
 */
package co.solnomex.stoop.android;

import app.booking.Booking;
import app.booking.CardMessagingService;

import java.util.ArrayList;

public final class FcmMessageService extends CardMessagingService {
    @Override
    public void onCardsAdded(ArrayList<Booking> cards) {

    }

    @Override
    public void onCardsUpdated(ArrayList<Booking> cards) {

    }

    @Override
    public void onCardsRemoved(ArrayList<Booking> cards) {

    }

}
