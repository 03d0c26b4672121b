/*
 * Represents one content item as a plain serializable bean. Each field has a getter and setter
 * that read or write it directly, with no validation, copying or conversion, so unset fields keep
 * Java's defaults of null, 0 or false. The fields cover naming and text, scheduling dates,
 * playback and view counts, four name and URL pairs, ad and metrics URLs, geo restriction, in-app
 * purchase and tracking settings. Several fields share names with LandatoChannel but differ in
 * type or spelling, as the field comments note.
 */
package com.landato.liveplus.api.xml;

import java.io.Serializable;
import java.util.Date;

public class LandatoItem implements Serializable
{

  /**
   * A String id, like LandatoChannel's; nothing here enforces that it is unique or non-null.
   */
  private String id;
  private String name;
  /**
   * The Date fields hold the caller's object itself, so mutating a Date after setting it, or one
   * obtained from a getter, changes this item as well.
   */
  private Date dateCreation;
  private Date autoPublishDate;
  private Date liveDate;
  private String prerollVideoUrl;
  private String thumbnail;
  private String slateUrl;
  private String adCallUrl;
  private String buyNowId;
  /**
   * Boolean flags such as autoPlay, sharing and embedOff read false until their setters are
   * called.
   */
  private boolean autoPlay;
  /**
   * An int, so an item built without calling setCountdownToLive reports 0; the setter stores
   * negative values unchanged.
   */
  private int countdownToLive;
  private boolean sharing;
  /**
   * A plain int copied in and out; any increment has to be done by the caller and written back
   * with setViewCounter.
   */
  private int viewCounter;
  /**
   * urlName1 to urlName4 and url1 to url4 are eight independent fields; nothing in this class ties
   * urlNameN to urlN.
   */
  private String urlName1;
  private String urlName2;
  private String urlName3;
  private String urlName4;
  /**
   * An int, so fractional durations cannot be stored and an unset duration reads as 0.
   */
  private int streamDuration;
  private String metricsUrl;
  /**
   * Geo-restriction type and list are raw strings and are parsed nowhere in this class.
   */
  private String geoCountryCodeRestricType;
  private String geoCountryCodeRestricList;
  /**
   * The purchase flag and product id are set separately, so a true flag with a null id, or the
   * reverse, is possible.
   */
  private boolean inAppPurchaseProduct;
  private String inAppPurchaseProductId;
  /**
   * Spelled cdnType here, so the accessors are getCdnType and setCdnType, while LandatoChannel
   * uses getCDNType; any name-based mapping must use each class's spelling.
   */
  private String cdnType;
  private String trackingUrl;
  /**
   * A String here but an int in LandatoChannel, so no numeric parsing happens on this side.
   */
  private String trackingFrequency;
  private boolean embedOff;
  /**
   * firstPublishDate is separate from autoPublishDate and dateCreation, and no order among these
   * dates is checked.
   */
  private Date firstPublishDate;
  /**
   * Written with a capital URL, so its accessors are getDisplayAdURL and setDisplayAdURL, unlike
   * other URL fields such as slateUrl with getSlateUrl.
   */
  private String displayAdURL;
  private String subtitle;
  /**
   * subtitle, bodyText and keywords are stored as given; keywords is a single String, not a list,
   * so any separators inside it are left for callers to split.
   */
  private String bodyText;
  private String keywords;
  private String url1;
  private String url2;
  private String url3;
  private String url4;

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public Date getDateCreation()
  {
    return dateCreation;
  }

  public void setDateCreation(Date dateCreation)
  {
    this.dateCreation = dateCreation;
  }

  public Date getAutoPublishDate()
  {
    return autoPublishDate;
  }

  public void setAutoPublishDate(Date autoPublishDate)
  {
    this.autoPublishDate = autoPublishDate;
  }

  public Date getLiveDate()
  {
    return liveDate;
  }

  public void setLiveDate(Date liveDate)
  {
    this.liveDate = liveDate;
  }

  public String getPrerollVideoUrl()
  {
    return prerollVideoUrl;
  }

  public void setPrerollVideoUrl(String prerollVideoUrl)
  {
    this.prerollVideoUrl = prerollVideoUrl;
  }

  public String getThumbnail()
  {
    return thumbnail;
  }

  public void setThumbnail(String thumbnail)
  {
    this.thumbnail = thumbnail;
  }

  public String getSlateUrl()
  {
    return slateUrl;
  }

  public void setSlateUrl(String slateUrl)
  {
    this.slateUrl = slateUrl;
  }

  public String getAdCallUrl()
  {
    return adCallUrl;
  }

  public void setAdCallUrl(String adCallUrl)
  {
    this.adCallUrl = adCallUrl;
  }

  public String getBuyNowId()
  {
    return buyNowId;
  }

  public void setBuyNowId(String buyNowId)
  {
    this.buyNowId = buyNowId;
  }

  public boolean isAutoPlay()
  {
    return autoPlay;
  }

  public void setAutoPlay(boolean autoPlay)
  {
    this.autoPlay = autoPlay;
  }

  public int getCountdownToLive()
  {
    return countdownToLive;
  }

  public void setCountdownToLive(int countdownToLive)
  {
    this.countdownToLive = countdownToLive;
  }

  public boolean isSharing()
  {
    return sharing;
  }

  public void setSharing(boolean sharing)
  {
    this.sharing = sharing;
  }

  public int getViewCounter()
  {
    return viewCounter;
  }

  public void setViewCounter(int viewCounter)
  {
    this.viewCounter = viewCounter;
  }

  public String getUrlName1()
  {
    return urlName1;
  }

  public void setUrlName1(String urlName1)
  {
    this.urlName1 = urlName1;
  }

  public String getUrlName2()
  {
    return urlName2;
  }

  public void setUrlName2(String urlName2)
  {
    this.urlName2 = urlName2;
  }

  public String getUrlName3()
  {
    return urlName3;
  }

  public void setUrlName3(String urlName3)
  {
    this.urlName3 = urlName3;
  }

  public String getUrlName4()
  {
    return urlName4;
  }

  public void setUrlName4(String urlName4)
  {
    this.urlName4 = urlName4;
  }

  public int getStreamDuration()
  {
    return streamDuration;
  }

  public void setStreamDuration(int streamDuration)
  {
    this.streamDuration = streamDuration;
  }

  public String getMetricsUrl()
  {
    return metricsUrl;
  }

  public void setMetricsUrl(String metricsUrl)
  {
    this.metricsUrl = metricsUrl;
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

  public String getCdnType()
  {
    return cdnType;
  }

  public void setCdnType(String cdnType)
  {
    this.cdnType = cdnType;
  }

  public String getTrackingUrl()
  {
    return trackingUrl;
  }

  public void setTrackingUrl(String trackingUrl)
  {
    this.trackingUrl = trackingUrl;
  }

  public String getTrackingFrequency()
  {
    return trackingFrequency;
  }

  public void setTrackingFrequency(String trackingFrequency)
  {
    this.trackingFrequency = trackingFrequency;
  }

  public boolean isEmbedOff()
  {
    return embedOff;
  }

  public void setEmbedOff(boolean embedOff)
  {
    this.embedOff = embedOff;
  }

  public Date getFirstPublishDate()
  {
    return firstPublishDate;
  }

  public void setFirstPublishDate(Date firstPublishDate)
  {
    this.firstPublishDate = firstPublishDate;
  }

  public String getDisplayAdURL()
  {
    return displayAdURL;
  }

  public void setDisplayAdURL(String displayAdURL)
  {
    this.displayAdURL = displayAdURL;
  }

  public String getSubtitle()
  {
    return subtitle;
  }

  public void setSubtitle(String subtitle)
  {
    this.subtitle = subtitle;
  }

  public String getBodyText()
  {
    return bodyText;
  }

  public void setBodyText(String bodyText)
  {
    this.bodyText = bodyText;
  }

  public String getKeywords()
  {
    return keywords;
  }

  public void setKeywords(String keywords)
  {
    this.keywords = keywords;
  }

  public String getUrl1()
  {
    return url1;
  }

  public void setUrl1(String url1)
  {
    this.url1 = url1;
  }

  public String getUrl2()
  {
    return url2;
  }

  public void setUrl2(String url2)
  {
    this.url2 = url2;
  }

  public String getUrl3()
  {
    return url3;
  }

  public void setUrl3(String url3)
  {
    this.url3 = url3;
  }

  public String getUrl4()
  {
    return url4;
  }

  public void setUrl4(String url4)
  {
    this.url4 = url4;
  }

}
