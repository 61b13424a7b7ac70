/*
 * Shows one policy of one airline: its title, its text and a button that opens the policy's web
 * page. onCreate reads the airline id and the policy index from the Intent extras and loads the
 * airline's details. The nested Policy enum picks the title from the policy_titles string array
 * and picks the matching text and URL getters of Airline.Details. PDF links are rewritten to open
 * through the Google Docs viewer. Toasts cover a missing policy text or a missing URL. The policy
 * index follows the same order as the policy_titles rows listed by AirlineDetailsActivity.
 */
package com.calrirex.airportlife.activities.home.airline;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calrirex.airportlife.R;
import com.calrirex.airportlife.data.Airline;
import com.calrirex.airportlife.data.DatabaseFetcher;
import com.calrirex.airportlife.util.FlurryActivity;

import java.net.URLEncoder;

public class PolicyDetailActivity extends FlurryActivity {
    public static final String AIRLINE_ID_EXTRA = "airline_id";
    public static final String POLICY_ID_EXTRA = "policy_id";
    TextView policyDetails;
    TextView policyHeader;
    Button btnWebsite;
    Airline airline;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy_detail);
        policyHeader = (TextView)findViewById(R.id.tvTitle);
        policyDetails = (TextView)findViewById(R.id.tvPolicyDetails);
        btnWebsite = (Button)findViewById(R.id.btnPolicyWebsite);

        // Both extras default to -1 when absent; the policy index must be 0 to 8, because
        // Policy.forValue indexes the enum array directly.
        final int airlineId = getIntent().getIntExtra(AIRLINE_ID_EXTRA, -1);
        final int policyId = getIntent().getIntExtra(POLICY_ID_EXTRA, -1);

        airline = DatabaseFetcher.fetchAirlineById(airlineId);
        Airline.Details details = airline.getDetails();

        Policy policy = Policy.forValue(policyId);
        String policyName = policy.getName(this);
        final String policyValue = policy.getPolicyValue(details);
        String url = policy.getPolicyURL(details);

        //For PDFs we use google docs
        if(url != null && url.endsWith("pdf")) {
            url = "http://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(url);
        }
        // The anonymous click listener can capture only a final variable, and url was reassigned
        // above, so its last value is copied here.
        final String policyURL = url;

        policyHeader.setText(policyName);
        policyDetails.setText(policyValue);

        // The text view has already been given the null value, which leaves it empty, and the
        // toast points the user to the website button instead.
        if(policyValue == null) {
            Toast.makeText(this, "No data is available for this policy. Try checking the website instead.", Toast.LENGTH_LONG).show();
        }

        btnWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(policyURL == null) {
                    Toast.makeText(PolicyDetailActivity.this, "No website is available for this policy. Sorry for any inconvenience.", Toast.LENGTH_LONG).show();
                }
                else {
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(policyURL));
                    startActivity(websiteIntent);
                }
            }
        });
    }

    /**
     * Nine policies whose values equal their declaration order, 0 to 8. This is also the order of
     * the policy_titles array and of the rows in the airline details list.
     */
    public enum Policy {
        BumpedFromFlight(0),
        CancelledFlight(1),
        CarryOnBag(2),
        CheckedBag(3),
        DelayedAirport(4),
        DelayedPlane(5),
        Overbooked(6),
        UnaccompaniedMinors(7),
        ContractOfCarriage(8);

        private final int value;
        Policy(int val) {
            this.value = val;
        }

        /**
         * Looks the constant up by array position, not by its value field, so it depends on the
         * values matching declaration order. For example, 2 returns CarryOnBag, and any number
         * outside 0 to 8 throws ArrayIndexOutOfBoundsException.
         */
        public static Policy forValue(int val) {
            return values()[val];
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Reads the same string array that the details list displays, so the title matches the row
         * the user tapped.
         */
        public String getName(Context ctx) {
            String[] items = ctx.getResources().getStringArray(R.array.policy_titles);
            return items[this.value];
        }

        /**
         * Returns null when the details hold no text for this policy, and onCreate turns that null
         * into a toast.
         */
        public String getPolicyValue(Airline.Details details) {
            String policyValue = null;

            switch(this) {
                case BumpedFromFlight:
                    policyValue = details.getBumpedFromFlightPolicy();
                    break;
                case CancelledFlight:
                    policyValue = details.getFlightCancelledPolicy();
                    break;
                case CarryOnBag:
                    policyValue = details.getCarryonPolicy();
                    break;
                case CheckedBag:
                    policyValue = details.getCheckedBagPolicy();
                    break;
                case DelayedAirport:
                    policyValue = details.getDelayedInAirportPolicy();
                    break;
                case DelayedPlane:
                    policyValue = details.getDelayedOnPlanePolicy();
                    break;
                case Overbooked:
                    policyValue = details.getOverbookedPolicy();
                    break;
                case UnaccompaniedMinors:
                    policyValue = details.getUnaccompaniedMinorsPolicy();
                    break;
                case ContractOfCarriage:
                    policyValue = details.getContractOfCarriagePolicy();
                    break;
            }

            return policyValue;
        }

        /**
         * A null result means there is no link; onCreate passes it on, so the website button shows
         * a toast instead of starting a browser intent.
         */
        public String getPolicyURL(Airline.Details details) {
            String policyURL = null;

            switch(this) {
                case BumpedFromFlight:
                    policyURL = details.getBumpedFromFlightURL();
                    break;
                case CancelledFlight:
                    policyURL = details.getFlightCancelledURL();
                    break;
                case CarryOnBag:
                    policyURL = details.getCarryonURL();
                    break;
                case CheckedBag:
                    policyURL = details.getCheckedBagURL();
                    break;
                case DelayedAirport:
                    policyURL = details.getDelayedInAirportURL();
                    break;
                case DelayedPlane:
                    policyURL = details.getDelayedOnPlaneURL();
                    break;
                case Overbooked:
                    policyURL = details.getOverbookedURL();
                    break;
                case UnaccompaniedMinors:
                    policyURL = details.getUnaccompaniedMinorsURL();
                    break;
                case ContractOfCarriage:
                    policyURL = details.getContractOfCarriageURL();
                    break;
                default:
                    policyURL = details.getWebsiteURL();
                    break;
            }

            return policyURL;
        }
    }
}
