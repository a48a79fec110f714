/*
 * Compound input for a phone number, made of a country picked from a dialog and a free-text
 * number, both kept in a private HHPhoneNumber that getPhoneNumber copies out. The constructor
 * calls init, which inflates the layout only when the context is a DrawerBaseActivity and then
 * passes SessionStore's country data to setCountryInfo. While that data is null a loader view
 * stays visible. A later setCountryInfo call with data hides the loader, wires the country header
 * to the picker and shows the number inputs. Each country choice goes through setCountryCode,
 * which updates the label and reloads the flag from a URL template.
 */
package us.cytador.views;

import com.bumptech.glide.Glide;
import app.data.SessionStore;
import app.util.AppUtils;
import app.util.DimenUtils;
import us.cytador.R;
import us.cytador.activities.DrawerBaseActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import us.cytador.models.HHCountriesInfo;
import us.cytador.models.HHCountryInfo;
import us.cytador.models.HHPhoneNumber;
import us.cytador.models.Institution;

public class HHPhoneNumberInput extends LinearLayout {

    private final HHPhoneNumber phoneNumber = new HHPhoneNumber();
    /**
     * Ensures the layout is inflated at most once; it stays false when the context is not a
     * DrawerBaseActivity.
     */
    private boolean initialized;
    private DrawerBaseActivity activity;
    private HHCountriesInfo countriesInfo;
    /**
     * Used by setPhoneNumber(null) when no IP-lookup country is known; init replaces it with the
     * current institution's phonecountry when that is set.
     */
    public String defaultCountry = "";

    private void init(Context c) {
        if (!initialized && c instanceof DrawerBaseActivity) {
            activity = (DrawerBaseActivity)c;
            setOrientation(LinearLayout.VERTICAL);
            setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            activity.getLayoutInflater().inflate(R.layout.element_phone, this, true);
            initialized = true;
            // initialized is already true here, and setCountryInfo needs the views inflated just
            // above.
            setCountryInfo(SessionStore.instance.loadCountries(this, activity));

            Institution inst = SessionStore.instance.getCurrentInstitution(activity);
            if (inst != null && !AppUtils.isNullOrEmpty(inst.phonecountry))
                defaultCountry = inst.phonecountry;

            EditText text = (EditText)findViewById(R.id.txtNumber);
            text.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Mirrors each edit into the model so getPhoneNumber never reads the EditText.
                    phoneNumber.number = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    private void showCountryPicker() {
        // There is nothing to pick from until country data has arrived, or when it is empty.
        if (countriesInfo == null || countriesInfo.phone.size() <= 0)
            return;

        String cc = AppUtils.isNullOrEmpty(phoneNumber.country) ? "" : phoneNumber.country;
        ArrayList<String> countryNames = new ArrayList<>(countriesInfo.phone.size());
        ArrayList<String> countryCodes = new ArrayList<>(countriesInfo.phone.size());

        HHCountryInfo selectedCountry = null;
        HHCountryInfo usa = null;
        HHCountryInfo lookupCountry = null;
        HHCountryInfo defaultCountryObj = null;
        // One pass fills the label and code lists in parallel, with labels formatted as "name
        // (phone)", and finds the entries to feature.
        for (HHCountryInfo ci : countriesInfo.phone) {
            countryNames.add(ci.name + " ("+ ci.phone + ")");
            countryCodes.add(ci.code);
            if (ci.code.equals(cc)) {
                selectedCountry = ci;
            }
            if (ci.code.equals(defaultCountry))
                defaultCountryObj = ci;
            if (ci.code.equals(countriesInfo.iplookup))
                lookupCountry = ci;
            if (ci.code.equals("US"))
                usa = ci;
        }
        // Put the selected, IP lookup, default and US countries at the top of the list
        int topCount = 0;
        if (selectedCountry != null) {
            countryNames.add(topCount, selectedCountry.name + " ("+ selectedCountry.phone + ")");
            // Inserting at topCount and then incrementing keeps the featured entries in this order
            // ahead of the full list, so they also appear again in their normal place; the
            // identity checks keep any entry from being featured twice.
            countryCodes.add(topCount++, selectedCountry.code);
        }
        if (lookupCountry != null && lookupCountry != selectedCountry) {
            countryNames.add(topCount, lookupCountry.name + " ("+ lookupCountry.phone + ")");
            countryCodes.add(topCount++, lookupCountry.code);
        }
        if (defaultCountryObj != null && defaultCountryObj != selectedCountry && defaultCountryObj != lookupCountry) {
            countryNames.add(topCount, defaultCountryObj.name + " (" + defaultCountryObj.phone + ")");
            countryCodes.add(topCount++, defaultCountryObj.code);
        }
        if (usa != null && usa != selectedCountry && usa != defaultCountryObj && usa != lookupCountry) {
            countryNames.add(topCount, usa.name + " ("+ usa.phone + ")");
            countryCodes.add(topCount++, usa.code);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());
        b.setTitle("Select phone number country");
        b.setItems(countryNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes both lists alike because every insertion is mirrored; e.g. with FR
                // selected and US featured, 0 is FR, 1 is US and 2 is the first full-list entry.
                setCountryCode(countryCodes.get(which));
            }
        });
        b.show();
    }

    public HHPhoneNumberInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void setCountryCode(String code) {
        if (AppUtils.isNullOrEmpty(code))
            return;
        phoneNumber.country = code;
        TextView t = (TextView)findViewById(R.id.lblPhoneCountry);
        if (t != null)
            t.setText(code);

        updateFlag();
    }

    public HHPhoneNumber getPhoneNumber() {
        // A fresh object, so callers cannot change this view's state through the result.
        HHPhoneNumber copy = new HHPhoneNumber();
        copy.number = phoneNumber.number;
        copy.country = phoneNumber.country;
        return copy;
    }

    public void setCountryInfo(HHCountriesInfo info) {
        View loader = findViewById(R.id.hhCountries);
        // A null info shows the loader and leaves any earlier country data in place.
        loader.setVisibility(info == null ? VISIBLE : GONE);
        if (info == null)
            return;

        countriesInfo = info;

        View country = findViewById(R.id.hhCountryHeader);
        country.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        View inputs = findViewById(R.id.hhNumberHeader);
        inputs.setVisibility(VISIBLE);

        // The IP-lookup country is preselected only while no number is set, so a number loaded
        // earlier by setPhoneNumber keeps its own country.
        if (!AppUtils.isNullOrEmpty(countriesInfo.iplookup) && AppUtils.isNullOrEmpty(phoneNumber.number)) {
            setCountryCode(countriesInfo.iplookup);
        } else {
            updateFlag();
        }
    }

    public void setPhoneNumber(HHPhoneNumber number) {
        // With no number, the country is the IP-lookup code if known, else defaultCountry.
        if (number == null) {
            phoneNumber.number = "";
            phoneNumber.country = defaultCountry;
            if (countriesInfo != null && !AppUtils.isNullOrEmpty(countriesInfo.iplookup))
                phoneNumber.country = countriesInfo.iplookup;
        } else {
            phoneNumber.number = number.number != null ? number.number : "";
            // Null parts become empty strings.
            phoneNumber.country = number.country != null ? number.country : "";
        }

        TextView numberControl = (TextView)findViewById(R.id.txtNumber);
        numberControl.setText(this.phoneNumber.number);

        // An empty country skips setCountryCode, so the label and flag keep showing the previous
        // country.
        if (!AppUtils.isNullOrEmpty(phoneNumber.country))
            setCountryCode(phoneNumber.country);

    }

    private void updateFlag() {
        ImageView flag = (ImageView)findViewById(R.id.imgFlag);
        if (flag == null)
            return;

        // Clearing first cancels any pending load, so an earlier slow request cannot overwrite the
        // new flag.
        Glide.with(activity).clear(flag); // clears the flag image

        if (AppUtils.isNullOrEmpty(phoneNumber.country)) {
            // With no country, the blank flag keeps a 40dp minimum width to hold its space.
            flag.setMinimumWidth(DimenUtils.dpToPx(40, activity));
        } else {
            flag.setMinimumWidth(0);
            if (countriesInfo != null && !AppUtils.isNullOrEmpty(countriesInfo.flagurl)) {
                // load the image using Glide
                String url = countriesInfo.flagurl.replace("%%", phoneNumber.country.toLowerCase());
                // The URL comes from flagurl with "%%" replaced by the lowercase code, e.g. "US"
                // becomes "us".
                Glide.with(activity).load(url).into(flag);
            }
        }
    }

}
