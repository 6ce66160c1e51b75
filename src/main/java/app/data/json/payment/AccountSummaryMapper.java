/*
 * Builds an AccountSummary from an org.json object by copying seventeen named fields through the
 * model's setters. Every key except ProPayAccountBalance must be present with a usable value, or
 * the getter throws JSONException and no summary is returned.
 */
package app.data.json.payment;

import org.json.JSONException;
import org.json.JSONObject;

import app.order.model.AccountSummary;

public class AccountSummaryMapper {
		public static AccountSummary readAccountSummary(JSONObject jAccountSummary) throws JSONException {
			AccountSummary accountSummary = new AccountSummary();
			
			accountSummary.setAccountReceivable(jAccountSummary.getDouble("AccountReceivable"));
			accountSummary.setDiscountRate(jAccountSummary.getDouble("DiscountRate"));
			accountSummary.setHasAttachedCard(jAccountSummary.getBoolean("HasAttachedCard"));
			// MinimumWholeSale and NonTaxableBonus are read with getInt, so a fractional value is
			// cut to a whole number, e.g. 12.7 is stored as 12.
			accountSummary.setMinimumWholeSale(jAccountSummary.getInt("MinimumWholeSale"));
			accountSummary.setNonTaxableBonus(jAccountSummary.getInt("NonTaxableBonus"));
			// isNull is true both for a missing key and for a JSON null, so this is the only key
			// that may be absent, and either case stores 0.0.
			accountSummary.setProPayAccountBalance(jAccountSummary.isNull("ProPayAccountBalance") ? 0.0 : jAccountSummary.getDouble("ProPayAccountBalance"));
			accountSummary.setProPayApplicableCost(jAccountSummary.getDouble("ProPayApplicableCost"));
			accountSummary.setSection1TaxableBonus(jAccountSummary.getDouble("Section1TaxableBonus"));
			accountSummary.setSection1TotalCost(jAccountSummary.getDouble("Section1TotalCost"));
			accountSummary.setSection2Retail(jAccountSummary.getDouble("Section2Retail"));
			accountSummary.setShippingAndHandling(jAccountSummary.getDouble("ShippingAndHandling"));
			accountSummary.setTaxAmount(jAccountSummary.getDouble("TaxAmount"));
			accountSummary.setTaxableAmount(jAccountSummary.getDouble("TaxableAmount"));
			accountSummary.setTaxRate(jAccountSummary.getDouble("TaxRate"));
			accountSummary.setTaxableBonus(jAccountSummary.getDouble("TaxableBonus"));
			accountSummary.setTotalCost(jAccountSummary.getDouble("TotalCost"));
			accountSummary.setWholeSale(jAccountSummary.getDouble("WholeSale"));
			
      return accountSummary;
		}
		
}
