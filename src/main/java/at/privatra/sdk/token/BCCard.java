package at.privatra.sdk.token;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class BCCard implements Parcelable {
    public static final Creator<BCCard> CREATOR = new Creator<BCCard>() {
        @Override public BCCard createFromParcel(Parcel in) {
            return new BCCard(in);
        }

        @Override public BCCard[] newArray(int size) {
            return new BCCard[size];
        }
    };
    private BCOverlay overlay;
    private String backgroundColor;
    private String barcodeColor;
    private String cardMetaData;
    private String contractId;
    private String country;
    private String displayName;
    private String id;
    private BCLimit limit;
    private String logoUrl;
    private String logoHeaderUrl;
    private Boolean blueBuy;
    private String menuPortalUrl;
    private String onboardingPortalUrl;
    private String name;
    private String reference;
    private BCCardState state;
    private Long timeStamp;
    private Boolean showPrivatraLogo;

    public BCCard(String id, String reference, BCCardState state, String country,
            String name, String logoUrl, String backgroundColor, boolean blueBuy,
            String displayName, String logoHeaderUrl, String onboardingPortalUrl,
            long timeStamp, String menuPortalUrl, String cardMetaData,
            String contractId, BCLimit limit,
            BCOverlay overlay, String barcodeColor, Boolean showPrivatraLogo) {

        this.id = id;
        this.reference = reference;
        this.state = state;
        this.country = country;
        this.name = name;
        this.logoUrl = logoUrl;
        this.backgroundColor = backgroundColor;
        this.blueBuy = blueBuy;
        this.displayName = displayName;
        this.logoHeaderUrl = logoHeaderUrl;
        this.onboardingPortalUrl = onboardingPortalUrl;
        this.timeStamp = timeStamp;
        this.menuPortalUrl = menuPortalUrl;
        this.cardMetaData = cardMetaData;
        this.contractId = contractId;
        this.limit = limit;
        this.overlay = overlay;
        this.barcodeColor = barcodeColor;
        this.showPrivatraLogo = showPrivatraLogo;
    }

    /**
     * Gets the luminance of a color which can help to make a decision regarding
     * background colors. e.g. you normally want a black text on a bright background and
     * a white text on dark background.
     *
     * @return Value for which represents the luminance of the color.
     */
    public int getLuminance() {
        if (getBackgroundColor() != null) {
            int colorInt = Color.parseColor(getBackgroundColor());
            int r = colorInt >> 16 & 0xff;
            int g = colorInt >> 8 & 0xff;
            int b = colorInt & 0xff;
            return (int) ((0.2126f * r) + (0.7152f * g) + (0.0722f * b));
        }

        return 0;
    }

    /**
     * Writes all fields of {@link BCCard} to a {@link Parcel} so that the object can be
     * transfered between activities.
     *
     * @param dest Container to hold the object.
     * @param flags Describes the kinds of special objects contained in this Parcelable's marshaled representation.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.reference);
        dest.writeString(this.state.name());
        dest.writeString(this.country);
        dest.writeString(this.name);
        dest.writeString(this.logoUrl);
        dest.writeString(this.backgroundColor);
        dest.writeByte((byte) (this.blueBuy ? 1 : 0));
        dest.writeString(this.displayName);
        dest.writeString(this.logoHeaderUrl);
        dest.writeString(this.onboardingPortalUrl);
        dest.writeLong(this.timeStamp);
        dest.writeString(this.menuPortalUrl);
        dest.writeString(this.cardMetaData);
        dest.writeString(this.contractId);

        dest.writeParcelable(this.limit, flags);
        dest.writeParcelable(this.overlay, flags);

        dest.writeString(this.barcodeColor);
        dest.writeByte((byte) (Boolean.FALSE.equals(this.showPrivatraLogo) ? 0 : 1));
    }

    /**
     * Reads all fields of {@link BCCard} from a {@link Parcel} so that the object can be
     * transfered between activities.
     *
     * @param in Parcelable object which contains the data.
     */
    protected BCCard(Parcel in) {
        this.id = in.readString();
        this.reference = in.readString();
        this.state = BCCardState.valueOf(in.readString());
        this.country = in.readString();
        this.name = in.readString();
        this.logoUrl = in.readString();
        this.backgroundColor = in.readString();
        this.blueBuy = in.readByte() != 0;
        this.displayName = in.readString();
        this.logoHeaderUrl = in.readString();
        this.onboardingPortalUrl = in.readString();
        this.timeStamp = in.readLong();
        this.menuPortalUrl = in.readString();
        this.cardMetaData = in.readString();
        this.contractId = in.readString();
        this.limit = in.readParcelable(BCLimit.class.getClassLoader());
        this.overlay = in.readParcelable(BCOverlay.class.getClassLoader());
        this.barcodeColor = in.readString();
        this.showPrivatraLogo = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gets background color of the card.
     *
     * @return Gets background color.
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Gets the color of the barcode.
     * @return Color of the barcode.
     */
    public String getBarcodeColor() {
        return barcodeColor;
    }

    /**
     * Gets the metadata of the card.
     *
     * @return Metadata of the card.
     */
    public String getCardMetaData() {
        return cardMetaData;
    }

    /**
     *
     * @return Gets the contract identifier.
     */
    public String getContractId() {
        return contractId;
    }

    /**
     * Gets the country for which the card is issued.
     *
     * @return Country for which the card is issued.
     */
    public String getCountry() {
        return country;
    }

    /**
     * Gets the display name of the card.
     *
     * @return Display name of the card.
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gets the identifier of the card.
     *
     * @return Identifier of the card.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the limits of a card.
     *
     * @return Limits of a card.
     */
    public BCLimit getLimit() {
        return limit;
    }

    /**
     * Gets the logo url of the header.
     *
     * @return Logo url of the header.
     */
    public String getLogoHeaderUrl() {
        return logoHeaderUrl;
    }

    /**
     * Gets the logo url of the card.
     *
     * @return Logo url of the card.
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Gets the menu portal url.
     *
     * @return menu portal url.
     */
    public String getMenuPortalUrl() {
        return menuPortalUrl;
    }

    /**
     * Gets the name of the card.
     *
     * @return Name of the card.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the onboarding portal url.
     *
     * @return onboarding portal url.
     */
    public String getOnboardingPortalUrl() {
        return onboardingPortalUrl;
    }

    /**
     * Gets the overlay logo data of the card.
     *
     * @return Overlay logo data of the card.
     */
    public BCOverlay getOverlay() {
        return overlay;
    }

    /**
     * Gets the reference of the card.
     *
     * @return Reference of the card.
     */
    public String getReference() {
        return reference;
    }

    /**
     * Gets the state of the card.
     *
     * @return State of the card.
     */
    public BCCardState getState() {
        return state;
    }

    /**
     * Gets the time stamp of the card.
     *
     * @return Time stamp of the card.
     */
    public Long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Value indicating the the {@link BCCard} is an active or preview.
     *
     * @return true if the {@link BCCard} is active
     */
    public boolean isActive() {
        return state == BCCardState.ACTIVE || state == BCCardState.PREVIEW;
    }

    /**
     * Value indicating if the {@link BCCard} is a BlueBuy card.
     *
     * @return Value indicates if the card is a BlueBuy card.
     */
    public boolean isBlueBuy() {
        return blueBuy;
    }

    /**
     * Gets the ShowPrivatraLogo.
     *
     * @return ShowPrivatraLogo.
     */
    public Boolean isShowPrivatraLogo() {
        return showPrivatraLogo;
    }

    /**
     * Sets the menu portal url.
     *
     * @param menuPortalUrl The menu portal url.
     */
    public void setMenuPortalUrl(String menuPortalUrl) {
        this.menuPortalUrl = menuPortalUrl;
    }

}
