/*
 * Displays one customer's record as a scrolling detail screen, for the id passed through
 * newInstance. onCreateView looks up every header and container view, and onResume shows a loading
 * indicator and calls loadWhenReady through the hidden and paused flags. loadWhenReady asks the
 * base class to load the customer. When loading finishes, onCustomerLoaded calls bindCustomer,
 * which fills the photo header and rebuilds the dates, tags and contact sections from
 * getCustomerData, with dividers only between sections that have content. Each scroll calls
 * updateStickyHeaders, which shows, hides and shifts static copies of the two section headers so
 * they follow the in-scroll ones. The options menu opens the edit screen, goes home or goes back.
 */
package com.torderio.marykayandroid.customers.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torderio.marykayandroid.R;
import com.torderio.marykayandroid.core.ui.CircleTransform;
import com.torderio.marykayandroid.customers.ui.views.ObservableScrollView;
import com.torderio.marykayandroid.customers.ui.views.ScrollListener;
import com.torderio.marykayandroid.customers.ui.views.TagContainerLayout;
import com.torderio.marykayandroid.home.ui.LoadingIconController;
import com.squareup.picasso.RequestCreator;

import app.config.environment.EnvironmentConfig;
import app.config.environment.EnvironmentRegistry;
import app.customers.model.Address2;
import app.customers.model.Customer;
import app.customers.model.Customer.SubscriptionStatus;
import app.customers.model.ImportantDate;
import app.customers.model.ImportantDate.ImportantDateType;
import app.customers.model.PhoneNumber;
import app.db.tag.models.Tag;
import app.util.misc.TextViewUtils;
import plugin.registry.PluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerDetailsFragment extends CustomerBaseFragment {

    private static final String TAG = CustomerDetailsFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the customer id and onCreate reads it back.
     */
    private static String ARG_CUSTOMER_GUID = "argCustomerGuid";

    /**
     * Id read from the arguments in onCreate; passed to loadCustomer and to the edit screen.
     */
    private String mCustomerGuid;
    /**
     * Each section header comes as a pair: the header inside the scrolling content and a static
     * copy that updateStickyHeaders shows only once the in-scroll one has scrolled past it.
     */
    private View mContactInfoHeader;
    private View mContactInfoHeaderStatic;
    private View mAdditionalInfoHeader;
    private View mAdditionalInfoHeaderStatic;
    private LinearLayout mBirthdayContainer;
    private LinearLayout mDatesContainer;
    private LinearLayout mSpouseContainer;
    private TagContainerLayout mTagsContainer;
    private TextView mTagTitle;
    private LinearLayout mEmailSubscriptionsContainer;
    private LinearLayout mEmailContainer;
    private LinearLayout mPhoneNumbersContainer;
    private LinearLayout mAddressContainer;
    private ImageView mHeaderPhoto;
    private TextView mHeaderName;
    private TextView mHeaderInitials;
    private View mProgressView;

    private LoadingIconController mHeartLoadingView;
    private EnvironmentConfig mConfigController;

    /**
     * Loading happens only while both this flag and mIsPaused are false; see loadWhenReady.
     */
    private boolean mIsHiddenFromUser = false;

    private boolean mIsPaused = false;

    /**
     * Compares the on-screen y positions of each in-scroll header with its static copy. The static
     * contact header is shown and clickable only while the in-scroll contact header's bottom is
     * above the static contact header's bottom and its top is above the static additional header's
     * bottom. Otherwise it is invisible and not clickable, so a hidden header never takes taps.
     */
    private void updateStickyHeaders() {
        final int[] contactInfoHeaderCoords = new int[] {
            0, 0
        };
        final int[] contactInfoHeaderTopCoords = new int[] {
            0, 0
        };
        // getLocationOnScreen fills index 0 with x and index 1 with y, so only index 1 is used for
        // these vertical checks.
        mContactInfoHeader.getLocationOnScreen(contactInfoHeaderCoords);
        final int contactInfoHeaderBottom = contactInfoHeaderCoords[1] + mContactInfoHeader.getHeight();
        mContactInfoHeaderStatic.getLocationOnScreen(contactInfoHeaderTopCoords);
        final int stickyContactInfoHeaderBottom = contactInfoHeaderTopCoords[1]
                + mContactInfoHeaderStatic.getHeight();

        final int[] additionalInfoHeaderCoords = new int[] {
            0, 0
        };
        final int[] additionalInfoHeaderTopCoords = new int[] {
            0, 0
        };
        mAdditionalInfoHeader.getLocationOnScreen(additionalInfoHeaderCoords);
        final int additionalInfoHeaderBottom = additionalInfoHeaderCoords[1] + mAdditionalInfoHeader.getHeight();
        mAdditionalInfoHeaderStatic.getLocationOnScreen(additionalInfoHeaderTopCoords);
        final int stickyAdditionalInfoHeaderBottom = additionalInfoHeaderTopCoords[1]
                + mAdditionalInfoHeaderStatic.getHeight();

        if (contactInfoHeaderCoords[1] < stickyAdditionalInfoHeaderBottom) {
            if (contactInfoHeaderBottom < stickyContactInfoHeaderBottom) {
                mContactInfoHeaderStatic.setVisibility(View.VISIBLE);
                mContactInfoHeaderStatic.setClickable(true);
            } else {
                mContactInfoHeaderStatic.setVisibility(View.INVISIBLE);
                mContactInfoHeaderStatic.setClickable(false);
            }
        } else {
            mContactInfoHeaderStatic.setVisibility(View.INVISIBLE);
            mContactInfoHeaderStatic.setClickable(false);
        }

        // Once the in-scroll additional header's top passes above the static additional header's
        // bottom, the static contact header is shifted up by the difference. Example: a top at 260
        // and a static bottom at 300 give a translation of -40, so the incoming header pushes the
        // previous one up.
        if (additionalInfoHeaderCoords[1] < stickyAdditionalInfoHeaderBottom) {
            mContactInfoHeaderStatic.setTranslationY(additionalInfoHeaderCoords[1]
                    - stickyAdditionalInfoHeaderBottom);
            if (additionalInfoHeaderBottom < stickyAdditionalInfoHeaderBottom) {
                mAdditionalInfoHeaderStatic.setVisibility(View.VISIBLE);
                mAdditionalInfoHeaderStatic.setClickable(true);
            } else {
                mAdditionalInfoHeaderStatic.setVisibility(View.INVISIBLE);
                mAdditionalInfoHeaderStatic.setClickable(false);
            }
        } else {
            // Resets the shift so the static contact header returns to its laid-out place when the
            // additional header is lower on screen.
            mContactInfoHeaderStatic.setTranslationY(0);
            mAdditionalInfoHeaderStatic.setVisibility(View.INVISIBLE);
            mAdditionalInfoHeaderStatic.setClickable(false);
        }
    }

    /**
     * Empties the containers that populateDatesAndTags fills, so a repeated bind replaces rows
     * rather than appending to them.
     */
    private void clearTopSections() {
        mBirthdayContainer.removeAllViewsInLayout();
        mDatesContainer.removeAllViewsInLayout();
        mSpouseContainer.removeAllViewsInLayout();
        mTagsContainer.removeAllViewsInLayout();
    }

    /**
     * Empties the containers that populateContactSections fills, including the subscriptions list,
     * for the same reason.
     */
    private void clearContactSections() {
        mEmailContainer.removeAllViewsInLayout();
        mPhoneNumbersContainer.removeAllViewsInLayout();
        mAddressContainer.removeAllViewsInLayout();
        mEmailSubscriptionsContainer.removeAllViewsInLayout();
    }

    private void navigateHome2() {
        navigateHome();
    }

    /**
     * On phones, opens the creation activity for this customer id with a fade transition. On
     * tablets, it stays in place and passes 2 to host.onItemSelected.
     */
    private void openEditScreen() {
        final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        if (!isTablet) {
            getActivity().startActivity(CustomerCreationActivity.createIntent(getActivity(), mCustomerGuid));
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            host.onItemSelected(2);
        }
    }

    /**
     * Builds a full-width gray line whose height comes from the divider_height dimension. It is
     * added as a child of a LinearLayout, so it takes LinearLayout params.
     */
    private View createDivider() {
        final View divider = new View(getActivity());
        divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.mk_gray05));
        final LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                (int) getResources().getDimensionPixelSize(R.dimen.divider_height));
        divider.setLayoutParams(marginLayoutParams);
        return divider;
    }

    /**
     * Loads only when the fragment is neither hidden nor paused. It is synchronized so the two
     * flag checks and the load request happen as one step.
     */
    private synchronized void loadWhenReady() {
        if (!mIsHiddenFromUser && !mIsPaused) {
            loadCustomer(mCustomerGuid);
        }
    }

    /**
     * A photo URL takes priority. It is loaded through Picasso, resized to 400 by 400,
     * center-cropped and clipped to a circle. Without a URL, a non-empty stored byte array is
     * decoded and circled directly. With neither, the ImageView keeps the empty drawable that
     * bindCustomer set just before this call.
     */
    private void loadPhoto(final Customer customer) {
        if (!TextUtils.isEmpty(customer.getPhotoUrl())) {
            final String url = customer.buildPhotoUrl(mConfigController, getSyncRepository());
            RequestCreator requestCreator = getPicasso().load(url);
            requestCreator.resize(400, 400);
            requestCreator.centerCrop();
            requestCreator.transform(new CircleTransform());
            requestCreator.into(mHeaderPhoto);
        } else if (customer.getPhotoByteArray().length > 0) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Asks the decoder for a mutable bitmap, which the CircleTransform step then receives.
            options.inMutable = true;
            final Bitmap bmp = BitmapFactory.decodeByteArray(customer.getPhotoByteArray(), 0, customer.getPhotoByteArray().length,
                    options);
            mHeaderPhoto.setImageBitmap(new CircleTransform().transform(bmp));
        }
    }

    /**
     * Creates the fragment with the customer id in its arguments bundle; onCreate depends on that
     * bundle being present.
     */
    public static CustomerDetailsFragment newInstance(String customerGuid) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_CUSTOMER_GUID, customerGuid);

        final CustomerDetailsFragment fragment = new CustomerDetailsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Sets the header name, initials and photo from the given customer. The sections below are
     * filled from getCustomerData, which onCustomerLoaded passes in as this customer.
     */
    private void bindCustomer(final Customer customer) {
        // bind customer info to view here
        final String displayName = customer.getFullName();
        mHeaderName.setText(displayName);
        // Clears the previous customer's image first; loadPhoto may leave the view empty when
        // there is no URL and no stored bytes.
        mHeaderPhoto.setImageDrawable(null);
        mHeaderInitials.setText(customer.getInitials());
        loadPhoto(customer);

        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final int rowMargin = (int) getResources().getDimensionPixelSize(
                R.dimen.customer_details_item_margin_vertical);

        // Both copies of the contact header are shown or removed together, so the static copy
        // never appears for a section that is not shown.
        if (customer.hasContactInfo()) {
            populateContactSections(inflater, rowMargin);
            mContactInfoHeader.setVisibility(View.VISIBLE);
            mContactInfoHeaderStatic.setVisibility(View.VISIBLE);
        } else {
            mContactInfoHeader.setVisibility(View.GONE);
            mContactInfoHeaderStatic.setVisibility(View.GONE);
        }

        if (!customer.hasKeyDates()) {
            mAdditionalInfoHeader.setVisibility(View.GONE);
            mAdditionalInfoHeaderStatic.setVisibility(View.GONE);
        } else {
            mAdditionalInfoHeader.setVisibility(View.VISIBLE);
            mAdditionalInfoHeaderStatic.setVisibility(View.VISIBLE);
        }
        populateDatesAndTags(inflater, rowMargin);
        populateContactSections(inflater, rowMargin);
        // Recomputes the static headers from the current positions after the visibility changes
        // above; this sets each one to visible or invisible for the current scroll.
        updateStickyHeaders();
    }

    /**
     * Rows are inflated with a null parent, so the root layout params from XML are not applied;
     * each row gets explicit LinearLayout params with margins instead.
     */
    @SuppressLint("InflateParams")
    private void populateDatesAndTags(final LayoutInflater inflater, final int rowMargin) {
        clearTopSections();

        int rowCount = 0;
        // Dates are shown in a fixed order: birthday reminder first, then anniversary, then the
        // other reminders as listed.
        final List<ImportantDate> dates = new ArrayList<>();
        if (getCustomerData().getBirthdayReminder() != null) {
            dates.add(getCustomerData().getBirthdayReminder());
        }

        if (getCustomerData().getAnniversaryReminder() != null) {
            dates.add(getCustomerData().getAnniversaryReminder());
        }

        dates.addAll(getCustomerData().getReminders());

        boolean hasDates = false;
        for (final ImportantDate date : dates) {
            rowCount++;
            hasDates = true;

            final String aTag = "date:" + date.getType();
            final LinearLayout detailsItem = (LinearLayout) inflater.inflate(
                    R.layout.customer_details_basic_item,
                    null, false);

            // An OTHER date with a usable label shows that label inside the formatted title. A
            // label equal to the text "null" in any letter case is treated like an empty one, and
            // the row falls back to the type's label.
            if (date.getType() == ImportantDateType.OTHER && !TextUtils.isEmpty(date.getOtherDateLabel()) && !date.getOtherDateLabel().toLowerCase().equals("null")) {
                ((TextView) detailsItem.findViewById(R.id.detail_item_title)).setText(String.format(
                        getString(R.string.customer_details_other_date_title),
                        date.getOtherDateLabel()));
            } else {
                ((TextView) detailsItem.findViewById(R.id.detail_item_title)).setText(
                        getString(date.getType().getLabelResId()));
            }

            ((TextView) detailsItem.findViewById(R.id.detail_item_value)).setText(date
                    .getLongFormattedDate());

            final LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            // Every row gets top spacing, and only the last one also gets bottom spacing. With
            // three dates, rows 1 and 2 get 0 at the bottom and row 3 gets rowMargin, so there is
            // no double gap between rows.
            marginLayoutParams.setMargins(0, rowMargin, 0, rowCount == dates.size() ? rowMargin : 0);

            detailsItem.setLayoutParams(marginLayoutParams);
            mDatesContainer.addView(detailsItem);
        }

        // A divider separates the dates from the spouse row only when both are present. hasDates
        // is then reset, and the spouse block sets it again, so the flag now means some row exists
        // above the tags.
        if (hasDates && !TextUtils.isEmpty(getCustomerData().getSpouseName()) && !getCustomerData().getSpouseName().toLowerCase().equals("null")) {
            final View divider = createDivider();
            mDatesContainer.addView(divider);
            hasDates = false;
        }

        if (!TextUtils.isEmpty(getCustomerData().getSpouseName()) && !getCustomerData().getSpouseName().toLowerCase().equals("null")) {
            final LinearLayout detailsItem = (LinearLayout) inflater.inflate(
                    R.layout.customer_details_basic_item,
                    null, false);
            ((TextView) detailsItem.findViewById(R.id.detail_item_title)).setText(
                    getString(R.string.customer_details_spouse_title));
            ((TextView) detailsItem.findViewById(R.id.detail_item_value)).setText(getCustomerData()
                    .getSpouseName());

            final LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            marginLayoutParams.setMargins(0, rowMargin, 0, rowMargin);
            detailsItem.setLayoutParams(marginLayoutParams);

            mSpouseContainer.addView(detailsItem);
            hasDates = true;
        }

        final List<Tag> tags = getCustomerData().getTags();
        // A divider before the tags appears when tags exist and either the spouse row was shown or
        // dates were shown without a spouse. With no dates and no spouse, the tags get no divider
        // above them.
        if (hasDates && tags.size() > 0) {
            final View divider = createDivider();
            mSpouseContainer.addView(divider);
        }

        if (tags.size() > 0) {
            mTagsContainer.setTagEditable(true);
            mTagTitle.setVisibility(View.VISIBLE);
            mTagsContainer.setTags(tags);
        } else {
            // With no tags, only the title is hidden; the tag container was already emptied by
            // clearTopSections.
            mTagTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the email row, the email subscriptions list, the phones and the addresses, with a
     * divider between each pair of shown groups. hasEmail is reused as a flag meaning some content
     * exists above the next group.
     */
    @SuppressLint("InflateParams")
    private void populateContactSections(final LayoutInflater inflater, final int rowMargin) {
        clearContactSections();

        int rowCount = 0;
        boolean hasEmail = false;
        if (!TextUtils.isEmpty(getCustomerData().getEmailAddress())) {
            final LinearLayout detailsItem = (LinearLayout) inflater.inflate(
                    R.layout.customer_details_basic_item,
                    null, false);
            ((TextView) detailsItem.findViewById(R.id.detail_item_title)).setText(
                    getString(R.string.customer_details_email_title));
            ((TextView) detailsItem.findViewById(R.id.detail_item_value)).setText(getCustomerData()
                    .getEmailAddress());

            final LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            marginLayoutParams.setMargins(0, rowMargin, 0, rowMargin);
            detailsItem.setLayoutParams(marginLayoutParams);
            mEmailContainer.addView(detailsItem);
            hasEmail = true;
        }

        final SubscriptionStatus beauteNews = getCustomerData().getBeautENewsStatus();
        final SubscriptionStatus eCard = getCustomerData().getMkECardStatus();
        final SubscriptionStatus prr = getCustomerData().getProductReorderStatus();
        final SubscriptionStatus sbr = getCustomerData().getShoppingBagStatus();

        // The divider under the email row is added only if at least one subscription is OPTED_IN,
        // because only then does a subscriptions list follow it.
        if (hasEmail && (beauteNews == SubscriptionStatus.OPTED_IN
                || eCard == SubscriptionStatus.OPTED_IN
                || prr == SubscriptionStatus.OPTED_IN
                || sbr == SubscriptionStatus.OPTED_IN)) {
            final View divider = createDivider();
            mEmailContainer.addView(divider);
            hasEmail = false;
        }
        // The email container has children only when the email row was added, so subscriptions are
        // listed only for a customer with an email address.
        if (mEmailContainer.getChildCount() > 0) {
            boolean hasEmailSubscriptions = false;
            TextView beauteNewsTV = null;
            TextView eCardTV = null;
            TextView prrTV = null;
            TextView sbrTV = null;
            // Each OPTED_IN status gets its own thin-styled line. The lines are built first and
            // added after the title, in this fixed order, only if at least one exists.
            if (beauteNews == SubscriptionStatus.OPTED_IN) {
                beauteNewsTV = new TextView(getActivity());
                TextViewUtils.setTextAppearanceCompat(beauteNewsTV, getActivity(),
                        R.style.CustomerDetailsItemValueThin);
                beauteNewsTV.setText(R.string.customer_details_beat_e_news_title);
                hasEmailSubscriptions = true;
            }

            if (eCard == SubscriptionStatus.OPTED_IN) {
                eCardTV = new TextView(getActivity());
                TextViewUtils.setTextAppearanceCompat(eCardTV, getActivity(),
                        R.style.CustomerDetailsItemValueThin);
                eCardTV.setText(R.string.customer_details_personal_communication_and_ecards_title);
                hasEmailSubscriptions = true;
            }

            if (prr == SubscriptionStatus.OPTED_IN) {
                prrTV = new TextView(getActivity());
                TextViewUtils.setTextAppearanceCompat(prrTV, getActivity(),
                        R.style.CustomerDetailsItemValueThin);
                prrTV.setText(R.string.customer_details_product_preorder_reminder_title);
                hasEmailSubscriptions = true;
            }

            if (sbr == SubscriptionStatus.OPTED_IN) {
                sbrTV = new TextView(getActivity());
                TextViewUtils.setTextAppearanceCompat(sbrTV, getActivity(),
                        R.style.CustomerDetailsItemValueThin);
                sbrTV.setText(R.string.customer_details_shopping_bag_reminder_title);
                hasEmailSubscriptions = true;
            }

            if (hasEmailSubscriptions) {
                final LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                marginLayoutParams.setMargins(0, rowMargin, 0, rowMargin);
                // The margins go on the subscriptions container itself, not on each line, so the
                // list is spaced as one block.
                mEmailSubscriptionsContainer.setLayoutParams(marginLayoutParams);

                TextView title = new TextView(getActivity());
                TextViewUtils.setTextAppearanceCompat(title, getActivity(),
                        R.style.CustomerDetailsItemType);
                title.setText(R.string.customer_details_email_subscriptions_title);

                mEmailSubscriptionsContainer.addView(title);
                if (beauteNewsTV != null) {
                    mEmailSubscriptionsContainer.addView(beauteNewsTV);
                }

                if (eCardTV != null) {
                    mEmailSubscriptionsContainer.addView(eCardTV);
                }

                if (prrTV != null) {
                    mEmailSubscriptionsContainer.addView(prrTV);
                }

                if (sbrTV != null) {
                    mEmailSubscriptionsContainer.addView(sbrTV);
                }
            }
            // The email group counts as content above the phones, whether or not any subscriptions
            // were listed.
            hasEmail = true;
        }

        // Moves each primary phone to the front by swapping it with index 0. Example: [A, B
        // primary, C] becomes [B, A, C]. indexOf finds the first equal element. This reorders the
        // list as returned by getPhones.
        final List<PhoneNumber> phones = getCustomerData().getPhones();
        for (final PhoneNumber phone : phones) {
            final int index = phones.indexOf(phone);
            if (phone.isPrimary() && index != 0) {
                Collections.swap(phones, 0, index);
            }
        }

        // On phones, a divider separates the email group from the phone rows. On tablets, no
        // divider is added here.
        if (hasEmail && phones.size() > 0 && !isTablet()) {
            final View divider = createDivider();
            mEmailSubscriptionsContainer.addView(divider);
            hasEmail = false;
        }
        for (final PhoneNumber phone : phones) {
            rowCount += 1;
            // Any phone row marks content above the addresses, so the address divider below also
            // appears when there is no email.
            hasEmail = true;
            final LinearLayout detailsItem = (LinearLayout) inflater.inflate(
                    R.layout.customer_details_basic_item,
                    null, false);

            TextView phoneV = (TextView) detailsItem.findViewById(R.id.detail_item_value);
            ((TextView) detailsItem.findViewById(R.id.detail_item_title)).setText(
                    getString(phone.getType().getLabelResId()));
            phoneV.setText(phone.getNumber());

            // The primary phone's number is shown in the regular value style; other numbers keep
            // the inflated layout's style.
            if (phone.isPrimary()) {
                if (phone.isPrimary()) {
                    TextViewUtils.setTextAppearanceCompat(phoneV, getContext(),
                            R.style.CustomerDetailsItemValue);
                } else {
                    TextViewUtils.setTextAppearanceCompat(phoneV, getContext(),
                            R.style.CustomerDetailsItemValueThin);
                }
            }

            final LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            // As with dates, only the last phone row gets bottom spacing. rowCount counts phones
            // only, because the email row never increments it.
            marginLayoutParams.setMargins(0, rowMargin, 0,
                    rowCount == phones.size() ? rowMargin : 0);

            detailsItem.setLayoutParams(marginLayoutParams);
            mPhoneNumbersContainer.addView(detailsItem);
        }

        // Primary addresses are moved to the front the same way as phones.
        final List<Address2> addresses = getCustomerData().getAddresses();
        for (final Address2 address : addresses) {
            final int index = addresses.indexOf(address);
            if (address.isPrimary() && index != 0) {
                Collections.swap(addresses, 0, index);
            }
        }

        // A divider goes at the end of the phone container before the addresses, provided
        // something was shown above and at least one address exists.
        if (hasEmail && addresses.size() > 0) {
            final View divider = createDivider();
            mPhoneNumbersContainer.addView(divider);
        }
        // Reset so the last-row bottom margin is judged against the address count, not the phone
        // count.
        rowCount = 0;
        for (final Address2 address : addresses) {
            rowCount += 1;
            final LinearLayout detailsItem = (LinearLayout) inflater.inflate(
                    R.layout.customer_details_address_item, null, false);

            TextView addressStreetV = (TextView) detailsItem.findViewById(R.id.address_street);
            ((TextView) detailsItem.findViewById(R.id.detail_item_title)).setText(
                    getString(R.string.customer_details_address_title));
            addressStreetV.setText((address.getStreet()));
            TextView cityV = (TextView) detailsItem.findViewById(R.id.address_city_state_and_zip);
            cityV.setText(address.getCityLine());
            TextView unitV = (TextView) detailsItem.findViewById(R.id.address_unit);

            // The primary address uses the regular value style for all three lines, and the others
            // use the thin style.
            if (address.isPrimary()) {
                TextViewUtils.setTextAppearanceCompat(addressStreetV, getContext(),
                        R.style.CustomerDetailsItemValue);
                TextViewUtils.setTextAppearanceCompat(unitV, getContext(),
                        R.style.CustomerDetailsItemValue);
                TextViewUtils.setTextAppearanceCompat(cityV, getContext(),
                        R.style.CustomerDetailsItemValue);
            } else {
                TextViewUtils.setTextAppearanceCompat(addressStreetV, getContext(),
                        R.style.CustomerDetailsItemValueThin);
                TextViewUtils.setTextAppearanceCompat(unitV, getContext(),
                        R.style.CustomerDetailsItemValueThin);
                TextViewUtils.setTextAppearanceCompat(cityV, getContext(),
                        R.style.CustomerDetailsItemValueThin);
            }

            // The unit line is made visible only when the address has a unit number. Rows are
            // freshly inflated each time, so no earlier visibility carries over.
            if (!TextUtils.isEmpty(address.getUnitNumber())) {
                unitV.setText(address.getUnitNumber());
                unitV.setVisibility(View.VISIBLE);
            }

            final LinearLayout.LayoutParams marginLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);

            marginLayoutParams.setMargins(0, rowMargin, 0,
                    rowCount == addresses.size() ? rowMargin : 0);

            detailsItem.setLayoutParams(marginLayoutParams);
            mAddressContainer.addView(detailsItem);
        }
    }

    /**
     * Clears the paused flag and then lets loadWhenReady decide whether to load.
     */
    public void onPausedChanged(boolean paused) {
        mIsPaused = false;
        loadWhenReady();
    }

    /**
     * Runs when the base class finishes loading. It binds only a non-null customer, but it always
     * hides the progress view and stops the loading animation, so a missing customer does not
     * leave the spinner running.
     */
    @Override
    protected void onCustomerLoaded() {
        final Customer customer = getCustomerData();
        if (customer != null) {
            bindCustomer(customer);
        }

        mProgressView.setVisibility(View.GONE);
        mHeartLoadingView.stop();
    }

    /**
     * Clears the hidden flag and then lets loadWhenReady decide whether to load.
     */
    public void onHiddenStateChanged(boolean hidden) {
        mIsHiddenFromUser = false;
        loadWhenReady();
    }

    /**
     * Records the screen state before super.onCreate, reads the customer id from the arguments set
     * by newInstance, and resolves the environment config that loadPhoto uses to build photo URLs.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // track analytics with this Fragment's view
        getAppSettings().trackState("CustomerDetails");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mCustomerGuid = (String) getArguments().get(ARG_CUSTOMER_GUID);
        mConfigController = (EnvironmentConfig) PluginRegistry.resolveModel(
                "TordeRioConfigurationController", EnvironmentRegistry.class);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.customer_detail_menu, menu);
    }

    /**
     * Inflates the layout and keeps references to every view the bind and sticky-header code uses.
     * Those methods require this to have run first.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.customer_details_fragment,
                container, false);

        final ObservableScrollView scrollView = (ObservableScrollView) view
                .findViewById(R.id.scrollview);
        // Each scroll event recomputes the static headers, so they follow the content as it moves.
        scrollView.setScrollListener(new ScrollListener() {
            @Override
            public void onScrolled(final int x, final int y) {
                updateStickyHeaders();
            }
        });

        mProgressView = view.findViewById(R.id.customer_details_progress_view);

        final View headerContainer = view.findViewById(R.id.customer_header_container);

        mContactInfoHeader = view.findViewById(R.id.customer_contact_info_header);
        mContactInfoHeaderStatic = view.findViewById(R.id.customer_contact_info_header_static);

        mAdditionalInfoHeader = view.findViewById(R.id.customer_additional_info_header);
        mAdditionalInfoHeaderStatic = view.findViewById(R.id.customer_additional_info_header_static);

        mBirthdayContainer = (LinearLayout) view
                .findViewById(R.id.customer_details_birthday_container);
        mDatesContainer = (LinearLayout) view.findViewById(R.id.customer_details_dates_container);
        mSpouseContainer = (LinearLayout) view
                .findViewById(R.id.customer_details_spouse_container);
        mTagsContainer = (TagContainerLayout) view
                .findViewById(R.id.customer_details_tags_container);
        mTagTitle = (TextView) view.findViewById(R.id.tag_title);

        mEmailContainer = (LinearLayout) view.findViewById(R.id.customer_details_email_container);
        mEmailSubscriptionsContainer = (LinearLayout) view.findViewById(R.id.customer_details_email_subscriptions);
        mPhoneNumbersContainer = (LinearLayout) view
                .findViewById(R.id.customer_details_phone_numbers_container);
        mAddressContainer = (LinearLayout) view
                .findViewById(R.id.customer_details_postal_address_container);

        mHeaderPhoto = (ImageView) view.findViewById(R.id.customer_header_photo);
        mHeaderName = (TextView) view.findViewById(R.id.customer_header_name);
        mHeaderInitials = (TextView) view.findViewById(R.id.customer_header_initials);

        mHeartLoadingView = LoadingIconController.forView(view.findViewById(R.id.heart_loading_icon));

        // Tablets do not show the photo and name header; it is removed from the layout.
        if (isTablet()) {
            // hide header on tablet view.
            headerContainer.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Returns true for the three handled items and leaves every other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.customer_detail_edit:
                openEditScreen();
                break;
            case R.id.customer_profile_home_screen:
                navigateHome2();
                break;
            case android.R.id.home:
                // on back click
                getActivity().onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Starts the loading indicator, which onCustomerLoaded stops. Each flag is set to true just
     * before its callback, and the callback then clears it and calls loadWhenReady. After these
     * steps both flags are false, and the loads go through loadWhenReady.
     */
    @Override
    public void onResume() {
        super.onResume();
        mProgressView.setVisibility(View.VISIBLE);
        mHeartLoadingView.start();
        mIsHiddenFromUser = true;
        onHiddenStateChanged(isHidden());
        mIsPaused = true;
        onPausedChanged(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
