/*
 * Holds one booking as a Parcelable value, built either from a Site through the package-private
 * constructor or rebuilt from a Parcel through CREATOR. writeToParcel and the Parcel constructor
 * handle the same nine fields in the same order, so a field added to one must go into the other at
 * the same position. The active flag is worked out once, when built from a Site, and is carried
 * unchanged through parcelling. loadImage reads the stored image file from app-private storage and
 * hands the bytes to DoorController.decodeBitmap.
 */
package app.booking;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class Booking implements Parcelable {
    public enum BookingType {
        HOTEL, SITE, UNKNOWN
    }

    /**
     * Android finds this public static field by name to rebuild Booking objects from a Parcel;
     * createFromParcel delegates to the private Parcel constructor.
     */
    public static final Parcelable.Creator<Booking> CREATOR = new Parcelable.Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }
        @Override
        public Booking[] newArray(int size) { return new Booking[size]; }
    };

    private final Integer id;
    private String title , imagePath, note;
    private String url;
    private Integer type;
    private Date start;
    private Date end;
    private boolean active;

    private Booking(Parcel parcel) {
        // readValue pairs with writeValue, so a null id comes back as null.
        this.id = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.title = parcel.readString();
        this.imagePath = parcel.readString();
        this.url = parcel.readString();
        // writeToParcel stores a null type as -1, so getType still returns UNKNOWN.
        this.type = parcel.readInt();
        this.start = (Date) parcel.readSerializable();
        this.end = (Date) parcel.readSerializable();
        this.note = parcel.readString();
        this.active = parcel.readInt() == 1;
    }

    Booking(Site site) {
        this.id = site.getId();
        this.title = site.getOverriddenName() == null ? site.getName() : site.getOverriddenName();
        this.imagePath = site.isHeaderLogoLoaded() ? site.getHeaderLogo() : null;
        this.type = site.getAppId();
        this.start = site.getStartDate();
        this.end = site.getEndDate();
        this.url = site.getUserName();
        this.note = site.getCardInfo();
        // Active needs an API key and the current time strictly inside the date window, with a
        // null bound meaning open-ended; e.g. key set, start null, end tomorrow gives true, while
        // a start equal to now gives false. The flag is not recomputed later, so an object built
        // yesterday can still report true after its end has passed.
        this.active = site.getApiKey() != null &&
                (getStart() == null || getStart().getTime() < new java.util.Date().getTime()) &&
                (getEnd() == null || getEnd().getTime() > new java.util.Date().getTime());
    }

    public Bitmap loadImage(final Context context, final View forShape) throws IOException {
        // Returns null without touching storage when no image path was recorded, which includes
        // sites whose header logo was not loaded.
        if (imagePath == null) {
            return null;
        } else {
            final InputStream input = context.openFileInput(imagePath);
            final byte[] temp = new byte[1024];
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            // Copies the file in 1024-byte chunks until read reports no more bytes; the finally
            // closes the stream even if a read throws.
            try {
                while ((read = input.read(temp)) > 0) {
                    output.write(temp, 0, read);
                }
            } finally {
                input.close();
            }
            // Use the view's size once it has been laid out, otherwise a fixed default size
            final int width = (forShape.getHeight() > 0 && forShape.getWidth() > 0) ?
                    forShape.getWidth() : 1362, height = (forShape.getHeight() > 0 && forShape.getWidth() > 0) ?
                    forShape.getHeight() : 250;
            // decodeBitmap takes height before width; with a view not yet laid out this passes
            // 250, then 1362.
            return DoorController.decodeBitmap(output.toByteArray(), height, width);
        }
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Unboxes the stored id, so unlike sameId it needs a non-null id.
     */
    public boolean hasId(final int id) {
        return this.id == id;
    }

    /**
     * Returns false when either id is null, so two bookings without ids never match.
     */
    public boolean sameId(final Booking booking) {
        return (this.id != null && booking.id != null) && this.id.equals(booking.id);
    }

    public String getNote() {
        return note;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null or negative codes, including the -1 written for a null type, give UNKNOWN; 2 maps to
     * SITE, 3 to HOTEL, and any other code to UNKNOWN.
     */
    public BookingType getType() {
        if (this.type == null || this.type < 0) {
            return BookingType.UNKNOWN;
        }
        switch (type) {
            case 2:
                return BookingType.SITE;
            case 3:
                return BookingType.HOTEL;
            default:
                return BookingType.UNKNOWN;
        }
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    Integer getBoxedId() {
        return id;
    }

    public int getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Field order here must match the Parcel constructor exactly; active travels as 1 or 0.
        parcel.writeValue(id);
        parcel.writeString(title);
        parcel.writeString(imagePath);
        parcel.writeString(url);
        parcel.writeInt(this.type == null ? -1 : type);
        parcel.writeSerializable(start);
        parcel.writeSerializable(end);
        parcel.writeString(note);
        parcel.writeInt(active ? 1 : 0);
    }
}
