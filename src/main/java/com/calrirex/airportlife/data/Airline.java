/*
 * Holds one airline's identifiers, read from a database cursor. A nested Details record holds
 * contact phones, website, policy texts and policy links, and it is loaded by airline code on the
 * first getDetails call. Ratings, reviews and new reviews go through the service from
 * AirportLifeServiceFactory. Read failures are logged and turned into a fallback value (0 or
 * null), and adding a review also needs a logged-in user from the login manager. Airlines sort and
 * print by name.
 */
package com.calrirex.airportlife.data;

import android.database.Cursor;
import android.text.Html;
import android.util.Log;

import com.calrirex.airportlife.util.CursorUtils;

import java.util.List;

public class Airline implements Comparable<Airline> {

    /**
     * Filled from the cursor columns "id", "name", "code", "iata_code", "icao_code" and "faa_code"
     * by the Cursor constructor; airlineCode is also the key used to look up Details.
     */
    protected Integer id;
    protected String airlineName;
    protected String airlineCode;
    protected String iataCode;
    protected String icaoCode;
    protected String faaCode;

    protected Integer rating = null;

    /**
     * Per-airline reference data read from one cursor row; policy texts are stored as plain text
     * with their HTML removed, while phones and URLs are kept as read.
     */
    public static class Details {

        protected Integer id;

        protected String websiteURL;

        protected String reservationPhone;
        protected String flightInfoPhone;
        protected String baggagePhone;
        protected String customerServicePhone;

        /**
         * Policy texts, each passed through doHTML in the Cursor constructor, so a null value from
         * CursorUtils stays null here.
         */
        protected String bumpedFromFlightPolicy;
        protected String flightCancelledPolicy;
        protected String carryonPolicy;
        protected String checkedBagPolicy;
        protected String delayedInAirportPolicy;
        protected String delayedOnPlanePolicy;
        protected String overbookedPolicy;
        protected String unaccompaniedMinorsPolicy;
        protected String contractOfCarriagePolicy;

        /**
         * Links that pair with the policy texts above, stored without any HTML processing.
         */
        protected String bumpedFromFlightURL;
        protected String flightCancelledURL;
        protected String carryonURL;
        protected String checkedBagURL;
        protected String delayedInAirportURL;
        protected String delayedOnPlaneURL;
        protected String overbookedURL;
        protected String unaccompaniedMinorsURL;
        protected String contractOfCarriageURL;

        /**
         * Empty record meant to be filled through the setters.
         */
        public Details() {}

        /**
         * Converts HTML markup to plain text, so "Bags &amp; <b>fees</b>" becomes "Bags & fees";
         * null input returns null instead of reaching Html.fromHtml.
         */
        private static String doHTML(String input) {
            return input == null ? null : Html.fromHtml(input).toString();
        }

        /**
         * Reads every column by name from the cursor's current row, so the cursor must already be
         * positioned on a row. A null or non-numeric id makes Integer.parseInt throw
         * NumberFormatException.
         */
        public Details(Cursor cursor) {
            this.id = Integer.parseInt(CursorUtils.cursor_get(cursor, "id"));

            this.websiteURL = CursorUtils.cursor_get(cursor, "website");

            this.reservationPhone = CursorUtils.cursor_get(cursor, "phone_reservation");
            this.flightInfoPhone = CursorUtils.cursor_get(cursor, "phone_flight_info");
            this.baggagePhone = CursorUtils.cursor_get(cursor, "phone_baggage_info");
            this.customerServicePhone = CursorUtils.cursor_get(cursor, "phone_customer_service");

            this.bumpedFromFlightPolicy = doHTML(CursorUtils.cursor_get(cursor, "bumped_from_flight"));
            this.flightCancelledPolicy = doHTML(CursorUtils.cursor_get(cursor, "cancelled_flight"));
            this.carryonPolicy = doHTML(CursorUtils.cursor_get(cursor, "carryon_bag_rules"));
            this.checkedBagPolicy = doHTML(CursorUtils.cursor_get(cursor, "checked_bag_rules"));
            this.delayedInAirportPolicy = doHTML(CursorUtils.cursor_get(cursor, "delayed_in_airport"));
            this.delayedOnPlanePolicy = doHTML(CursorUtils.cursor_get(cursor, "delayed_on_plane"));
            this.overbookedPolicy = doHTML(CursorUtils.cursor_get(cursor, "overbooked_compensation"));
            this.unaccompaniedMinorsPolicy = doHTML(CursorUtils.cursor_get(cursor, "unaccompanied_minors"));
            this.contractOfCarriagePolicy = doHTML(CursorUtils.cursor_get(cursor, "contract_of_carriage"));

            this.bumpedFromFlightURL = CursorUtils.cursor_get(cursor, "bumped_url");
            this.flightCancelledURL = CursorUtils.cursor_get(cursor, "cancelled_url");
            this.carryonURL = CursorUtils.cursor_get(cursor, "carryon_url");
            this.checkedBagURL = CursorUtils.cursor_get(cursor, "checked_bag_url");
            this.delayedInAirportURL = CursorUtils.cursor_get(cursor, "delayed_url");
            this.delayedOnPlaneURL = CursorUtils.cursor_get(cursor, "delayed_on_plane_url");
            this.overbookedURL = CursorUtils.cursor_get(cursor, "overbooked_compensation_url");
            this.unaccompaniedMinorsURL = CursorUtils.cursor_get(cursor, "unaccompanied_minors_url");
            this.contractOfCarriageURL = CursorUtils.cursor_get(cursor, "contract_of_carriage_url");
        }

        /**
         * The accessors that follow store and return values as given, so policy text set through a
         * setter skips the HTML stripping done by the Cursor constructor.
         */
        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getWebsiteURL() {
            return websiteURL;
        }

        public void setWebsiteURL(String websiteURL) {
            this.websiteURL = websiteURL;
        }

        public String getReservationPhone() {
            return reservationPhone;
        }

        public void setReservationPhone(String reservationPhone) {
            this.reservationPhone = reservationPhone;
        }

        public String getFlightInfoPhone() {
            return flightInfoPhone;
        }

        public void setFlightInfoPhone(String flightInfoPhone) {
            this.flightInfoPhone = flightInfoPhone;
        }

        public String getBaggagePhone() {
            return baggagePhone;
        }

        public void setBaggagePhone(String baggagePhone) {
            this.baggagePhone = baggagePhone;
        }

        public String getCustomerServicePhone() {
            return customerServicePhone;
        }

        public void setCustomerServicePhone(String customerServicePhone) {
            this.customerServicePhone = customerServicePhone;
        }

        public String getBumpedFromFlightPolicy() {
            return bumpedFromFlightPolicy;
        }

        public void setBumpedFromFlightPolicy(String bumpedFromFlightPolicy) {
            this.bumpedFromFlightPolicy = bumpedFromFlightPolicy;
        }

        public String getFlightCancelledPolicy() {
            return flightCancelledPolicy;
        }

        public void setFlightCancelledPolicy(String flightCancelledPolicy) {
            this.flightCancelledPolicy = flightCancelledPolicy;
        }

        public String getCarryonPolicy() {
            return carryonPolicy;
        }

        public void setCarryonPolicy(String carryonPolicy) {
            this.carryonPolicy = carryonPolicy;
        }

        public String getCheckedBagPolicy() {
            return checkedBagPolicy;
        }

        public void setCheckedBagPolicy(String checkedBagPolicy) {
            this.checkedBagPolicy = checkedBagPolicy;
        }

        public String getDelayedInAirportPolicy() {
            return delayedInAirportPolicy;
        }

        public void setDelayedInAirportPolicy(String delayedInAirportPolicy) {
            this.delayedInAirportPolicy = delayedInAirportPolicy;
        }

        public String getDelayedOnPlanePolicy() {
            return delayedOnPlanePolicy;
        }

        public void setDelayedOnPlanePolicy(String delayedOnPlanePolicy) {
            this.delayedOnPlanePolicy = delayedOnPlanePolicy;
        }

        public String getOverbookedPolicy() {
            return overbookedPolicy;
        }

        public void setOverbookedPolicy(String overbookedPolicy) {
            this.overbookedPolicy = overbookedPolicy;
        }

        public String getUnaccompaniedMinorsPolicy() {
            return unaccompaniedMinorsPolicy;
        }

        public void setUnaccompaniedMinorsPolicy(String unaccompaniedMinorsPolicy) {
            this.unaccompaniedMinorsPolicy = unaccompaniedMinorsPolicy;
        }

        public String getContractOfCarriagePolicy() {
            return contractOfCarriagePolicy;
        }

        public void setContractOfCarriagePolicy(String contractOfCarriagePolicy) {
            this.contractOfCarriagePolicy = contractOfCarriagePolicy;
        }

        public String getBumpedFromFlightURL() {
            return bumpedFromFlightURL;
        }

        public void setBumpedFromFlightURL(String bumpedFromFlightURL) {
            this.bumpedFromFlightURL = bumpedFromFlightURL;
        }

        public String getFlightCancelledURL() {
            return flightCancelledURL;
        }

        public void setFlightCancelledURL(String flightCancelledURL) {
            this.flightCancelledURL = flightCancelledURL;
        }

        public String getCarryonURL() {
            return carryonURL;
        }

        public void setCarryonURL(String carryonURL) {
            this.carryonURL = carryonURL;
        }

        public String getCheckedBagURL() {
            return checkedBagURL;
        }

        public void setCheckedBagURL(String checkedBagURL) {
            this.checkedBagURL = checkedBagURL;
        }

        public String getDelayedInAirportURL() {
            return delayedInAirportURL;
        }

        public void setDelayedInAirportURL(String delayedInAirportURL) {
            this.delayedInAirportURL = delayedInAirportURL;
        }

        public String getDelayedOnPlaneURL() {
            return delayedOnPlaneURL;
        }

        public void setDelayedOnPlaneURL(String delayedOnPlaneURL) {
            this.delayedOnPlaneURL = delayedOnPlaneURL;
        }

        public String getOverbookedURL() {
            return overbookedURL;
        }

        public void setOverbookedURL(String overbookedURL) {
            this.overbookedURL = overbookedURL;
        }

        public String getUnaccompaniedMinorsURL() {
            return unaccompaniedMinorsURL;
        }

        public void setUnaccompaniedMinorsURL(String unaccompaniedMinorsURL) {
            this.unaccompaniedMinorsURL = unaccompaniedMinorsURL;
        }

        public String getContractOfCarriageURL() {
            return contractOfCarriageURL;
        }

        public void setContractOfCarriageURL(String contractOfCarriageURL) {
            this.contractOfCarriageURL = contractOfCarriageURL;
        }

    }

    /**
     * Empty airline meant to be filled through setters; getDetails needs airlineCode set before it
     * can look anything up.
     */
    public Airline() {}

    /**
     * Reads the cursor's current row; the id column must hold an integer string or
     * Integer.parseInt throws, and the other columns are stored as returned.
     */
    public Airline(Cursor cursor) {
        this.id = Integer.parseInt(CursorUtils.cursor_get(cursor, "id"));
        this.airlineName = CursorUtils.cursor_get(cursor, "name");
        this.airlineCode = CursorUtils.cursor_get(cursor, "code");
        this.iataCode = CursorUtils.cursor_get(cursor, "iata_code");
        this.icaoCode = CursorUtils.cursor_get(cursor, "icao_code");
        this.faaCode = CursorUtils.cursor_get(cursor, "faa_code");
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    /**
     * Changing the code after getDetails has cached a result does not reload the details, because
     * the cached object is returned while it is non-null.
     */
    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getIataCode() {
        return iataCode;
    }

    public void setIataCode(String iataCode) {
        this.iataCode = iataCode;
    }

    public String getIcaoCode() {
        return icaoCode;
    }

    public void setIcaoCode(String icaoCode) {
        this.icaoCode = icaoCode;
    }

    public String getFaaCode() {
        return faaCode;
    }

    public void setFaaCode(String faaCode) {
        this.faaCode = faaCode;
    }

    /**
     * Cache for getDetails, null until the first lookup that returns an object.
     */
    protected Details details;

    /**
     * Looks up the details by airlineCode through DatabaseFetcher. A non-null result is kept and
     * reused, while a null result leaves the cache empty so that the next call queries again.
     */
    public Details getDetails() {
        if (details == null) {
            details = DatabaseFetcher.fetchAirlineDetailsByCode(airlineCode);
        }
        return details;
    }


    /**
     * Asks the service for the user rating of this airline on every call, with no caching. A
     * ServiceException is logged and returned as 0, so 0 also stands for a failed fetch.
     */
    public Integer fetchRating() {
        Integer result;


        try {
            AirportLifeService service = AirportLifeServiceFactory.createService();
            result = service.fetchUserRatingForAirline(this);

        } catch (ServiceException ex) {
            Log.e("Airline.fetchRating()", "Error while fetching rating for airline " + ex);
            result = 0;
        }

        return result;
    }

    /**
     * Fetches review texts from the service on every call; on ServiceException it logs the error
     * and returns null, so callers must check for null.
     */
    public List<String> fetchReviews() {
        List<String> reviews;


        try {
            AirportLifeService service = AirportLifeServiceFactory.createService();
            reviews = service.fetchUserReviewsForAirline(this);

        } catch (ServiceException ex) {
            Log.e("Airline.fetchReviews()", "Error while fetching reviews for airline " + ex);
            reviews = null;
        }

        return reviews;
    }

    /**
     * Orders by airlineName using String.compareTo, which is case-sensitive; both names must be
     * non-null or a NullPointerException is thrown.
     */
    @Override
    public int compareTo(Airline another) {
        return this.airlineName.compareTo(another.airlineName);
    }

    /**
     * Returns the name alone, so anything that displays this object through toString shows just
     * the airline name, or null when no name is set.
     */
    @Override
    public String toString() {
        return airlineName;
    }

    /**
     * Returns true only when a user is logged in and addRatingAndReview completes without a
     * ServiceException. When nobody is logged in, nothing is sent and false is returned. The
     * rating and text go to the service unchanged, together with the user from fetchCurrentUser.
     */
    public boolean addReview(int rating, String review) {
        boolean added = false;
        try {
            AirportLifeLoginManager loginMgr = AirportLifeLoginManagerFactory.createLoginManager();
            if (loginMgr.isLoggedIn()) {
                AirportLifeService service = AirportLifeServiceFactory.createService();
                service.addRatingAndReview(loginMgr.fetchCurrentUser(), this, rating, review);
                // Set only after the service call returns, so a thrown ServiceException leaves the
                // result false.
                added = true;
            }
        } catch (ServiceException ex) {
            Log.e("Airline.addReview()", "Failed to add review to airline: " + ex);
        }
        return added;
    }

}
