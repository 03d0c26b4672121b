/*
 * Holds one channel's settings as a plain serializable bean. Every field has a getter and setter
 * that read or write it directly, with no checks, conversion or defaults beyond Java's: null for
 * objects, 0 for int, false for boolean. The fields cover scheduling dates, hierarchy, ordering,
 * advertising, geo restriction, in-app purchase, tracking and social settings. LandatoItem is the
 * item counterpart and shares several field names; the differences are noted on the fields.
 */
package com.landato.liveplus.api.xml;

import java.io.Serializable;
import java.util.Date;

public class LandatoChannel implements Serializable
{

  /**
   * Stays null until setId is called; its accessors sit at the end of the class.
   */
  private String id;
  /**
   * Dates are stored and returned by reference, so a caller that mutates a Date it passed in or
   * got back changes this channel too.
   */
  private Date autoPublishDate;
  private Date autoExpireDate;
  /**
   * Holds another channel's id as a String, the same type as id; nothing here checks that the
   * referenced channel exists or that a chain of parents ends.
   */
  private String parentChannelId;
  private String adTag;
  /**
   * An int, so an unset order reads as 0 and cannot be told apart from an explicit 0.
   */
  private int siteOrder;
  private String siteName;
  private String prerollVideoUrl;
  private String graphicHeader_iPhoneUrl;
  private String graphicHeader_iPhone4Url;
  private String graphicHeader_iPadUrl;
  private String graphicThumbnailUrl;
  /**
   * Both geo-restriction values are kept as raw strings; this class neither splits nor validates
   * the list.
   */
  private String geoCountryCodeRestricType;
  private String geoCountryCodeRestricList;
  /**
   * The purchase flag and the product id are independent: the flag can be true with a null id, or
   * false with an id set.
   */
  private boolean inAppPurchaseProduct;
  private String inAppPurchaseProductId;
  /**
   * Stored as given; LandatoCustomXMLParser.getMobileAdvertisingUrl is the shown helper that
   * removes '<' and '>' from such a string.
   */
  private String mobileAdvertisingUrl;
  private String twitterId;
  /**
   * Because the field name starts with capitals, its accessors are getCDNType and setCDNType,
   * unlike getCdnType in LandatoItem.
   */
  private String CDNType;  
  private String description;
  private String trackingUrl;
  /**
   * Held as an int here but as a String in LandatoItem, so values moved between the two need
   * conversion.
   */
  private int trackingFrequency;
  /**
   * The social fields facebookXid, twitterId, twitterTrending and twitterList are plain strings
   * with no format checks.
   */
  private String facebookXid;
  private String twitterTrending;
  private String twitterList;
  

  public Date getAutoPublishDate()
  {
    return autoPublishDate;
  }

  public void setAutoPublishDate(Date autoPublishDate)
  {
    this.autoPublishDate = autoPublishDate;
  }

  public Date getAutoExpireDate()
  {
    return autoExpireDate;
  }

  public void setAutoExpireDate(Date autoExpireDate)
  {
    this.autoExpireDate = autoExpireDate;
  }

  public String getParentChannelId()
  {
    return parentChannelId;
  }

  public void setParentChannelId(String parentChannelId)
  {
    this.parentChannelId = parentChannelId;
  }

  public String getAdTag()
  {
    return adTag;
  }

  public void setAdTag(String adTag)
  {
    this.adTag = adTag;
  }

  public int getSiteOrder()
  {
    return siteOrder;
  }

  public void setSiteOrder(int siteOrder)
  {
    this.siteOrder = siteOrder;
  }

  public String getSiteName()
  {
    return siteName;
  }

  public void setSiteName(String siteName)
  {
    this.siteName = siteName;
  }

  public String getPrerollVideoUrl()
  {
    return prerollVideoUrl;
  }

  public void setPrerollVideoUrl(String prerollVideoUrl)
  {
    this.prerollVideoUrl = prerollVideoUrl;
  }

  public String getGraphicHeader_iPhoneUrl()
  {
    return graphicHeader_iPhoneUrl;
  }

  public void setGraphicHeader_iPhoneUrl(String graphicHeader_iPhoneUrl)
  {
    this.graphicHeader_iPhoneUrl = graphicHeader_iPhoneUrl;
  }

  public String getGraphicHeader_iPhone4Url()
  {
    return graphicHeader_iPhone4Url;
  }

  public void setGraphicHeader_iPhone4Url(String graphicHeader_iPhone4Url)
  {
    this.graphicHeader_iPhone4Url = graphicHeader_iPhone4Url;
  }

  public String getGraphicHeader_iPadUrl()
  {
    return graphicHeader_iPadUrl;
  }

  public void setGraphicHeader_iPadUrl(String graphicHeader_iPadUrl)
  {
    this.graphicHeader_iPadUrl = graphicHeader_iPadUrl;
  }

  public String getGraphicThumbnailUrl()
  {
    return graphicThumbnailUrl;
  }

  public void setGraphicThumbnailUrl(String graphicThumbnailUrl)
  {
    this.graphicThumbnailUrl = graphicThumbnailUrl;
  }

  public String getGeoCountryCodeRestricType()
  {
    return geoCountryCodeRestricType;
  }

  public void setGeoCountryCodeRestricType(String geoCountryCodeRestricType)
  {
    this.geoCountryCodeRestricType = geoCountryCodeRestricType;
  }

  public String getGeoCountryCodeRestricList()
  {
    return geoCountryCodeRestricList;
  }

  public void setGeoCountryCodeRestricList(String geoCountryCodeRestricList)
  {
    this.geoCountryCodeRestricList = geoCountryCodeRestricList;
  }

  public boolean isInAppPurchaseProduct()
  {
    return inAppPurchaseProduct;
  }

  public void setInAppPurchaseProduct(boolean inAppPurchaseProduct)
  {
    this.inAppPurchaseProduct = inAppPurchaseProduct;
  }

  public String getInAppPurchaseProductId()
  {
    return inAppPurchaseProductId;
  }

  public void setInAppPurchaseProductId(String inAppPurchaseProductId)
  {
    this.inAppPurchaseProductId = inAppPurchaseProductId;
  }

  public String getMobileAdvertisingUrl()
  {
    return mobileAdvertisingUrl;
  }

  public void setMobileAdvertisingUrl(String mobileAdvertisingUrl)
  {
    this.mobileAdvertisingUrl = mobileAdvertisingUrl;
  }

  public String getTwitterId()
  {
    return twitterId;
  }

  public void setTwitterId(String twitterId)
  {
    this.twitterId = twitterId;
  }


  public String getCDNType()
  {
    return CDNType;
  }

  /**
   * The parameter is named cDNType, so the assignment reaches the field without a this prefix.
   */
  public void setCDNType(String cDNType)
  {
    CDNType = cDNType;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getTrackingUrl()
  {
    return trackingUrl;
  }

  public void setTrackingUrl(String trackingUrl)
  {
    this.trackingUrl = trackingUrl;
  }

  public int getTrackingFrequency()
  {
    return trackingFrequency;
  }

  /**
   * Any int is accepted, including zero or negative values.
   */
  public void setTrackingFrequency(int trackingFrequency)
  {
    this.trackingFrequency = trackingFrequency;
  }

  public String getFacebookXid()
  {
    return facebookXid;
  }

  public void setFacebookXid(String facebookXid)
  {
    this.facebookXid = facebookXid;
  }

  public String getTwitterTrending()
  {
    return twitterTrending;
  }

  public void setTwitterTrending(String twitterTrending)
  {
    this.twitterTrending = twitterTrending;
  }

  public String getTwitterList()
  {
    return twitterList;
  }

  public void setTwitterList(String twitterList)
  {
    this.twitterList = twitterList;
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

}
