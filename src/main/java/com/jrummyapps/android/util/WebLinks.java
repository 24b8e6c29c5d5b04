/*
 * Each getter reads a string resource through AppContext's context: the official site, privacy
 * policy, terms of service, social pages, support site, FAQs and tutorial URLs, plus the support
 * email. The values therefore come from resources and can change with the app's resource
 * configuration and locale, while the code stays the same.
 */
package com.jrummyapps.android.util;

import com.jrummyapps.android.app.AppContext;
import com.jrummyapps.android.resources.R;

public class WebLinks {

  public static String getOfficialSiteUrl() {
    return AppContext.getContext().getString(R.string.url_official_site);
  }

  public static String getPrivacyPolicyUrl() {
    return AppContext.getContext().getString(R.string.url_privacy_policy);
  }

  public static String getTermsOfServiceUrl() {
    return AppContext.getContext().getString(R.string.url_terms_of_service);
  }

  public static String getFacebookPageUrl() {
    return AppContext.getContext().getString(R.string.url_facebook_page);
  }

  public static String getTwitterPageUrl() {
    return AppContext.getContext().getString(R.string.url_twitter_page);
  }

  public static String getGooglePlusPageUrl() {
    return AppContext.getContext().getString(R.string.url_google_plus_page);
  }

  public static String getInstagramUrl() {
    return AppContext.getContext().getString(R.string.url_instagram);
  }

  public static String getSupportSiteUrl() {
    return AppContext.getContext().getString(R.string.url_support_site);
  }

  public static String getFaqsUrl() {
    return AppContext.getContext().getString(R.string.url_faqs);
  }

  /**
   * Returns an email address rather than a URL, read from the same resource set as the links.
   */
  public static String getSupportEmail() {
    return AppContext.getContext().getString(R.string.email_support);
  }

  public static String getTutorialUrl() {
    return AppContext.getContext().getString(R.string.url_tutorial);
  }
}
