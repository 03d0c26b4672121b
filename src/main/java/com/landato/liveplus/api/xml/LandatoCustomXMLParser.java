/*
 * Parses two text formats: getMobileAdvertisingUrl strips angle brackets from a string, and
 * getOverlays splits a '>'-separated list of comma-separated key:value records into Overlay
 * objects with NonLinearConfiguration placements. It holds no state, so its one injected instance
 * can be shared.
 */
package com.landato.liveplus.api.xml;

import com.adtech.mobilesdk.publisher.vast.NonLinearConfiguration;
import com.landato.liveplus.dto.Overlay;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class LandatoCustomXMLParser
{

  public LandatoCustomXMLParser()
  {
  }

  /**
   * Removes every '<' and '>', so "<abc>" becomes "abc"; a null argument throws
   * NullPointerException.
   */
  public String getMobileAdvertisingUrl(String mobileAdvertisingUrl)
  {
    String response = mobileAdvertisingUrl.replace("<", "");
    response = response.replace(">", "");

    return response;
  }

  public List<Overlay> getOverlays(String overlay)
  {
    List<Overlay> overlays = new ArrayList<Overlay>();

    if (overlay != null && !overlay.isEmpty())
    {
      // For "startTime:5,duration:10>placement:top" this yields two Overlays; split drops a
      // trailing empty record, but a leading '>' yields an Overlay with nothing set.
      String[] items = overlay.split(">");

      for (String item : items)
      {
        Overlay over = new Overlay();

        String[] ss = item.split(",");

        for (String s : ss)
        {
          String[] keyValue = s.split(":");
          
          // Keys match by substring in this branch order. A missing value after ':' throws
          // ArrayIndexOutOfBoundsException and a non-numeric one throws NumberFormatException, and
          // either ends the whole parse.
          if (keyValue[0].contains("startTime"))
          {
            over.setStartTime(Integer.parseInt(keyValue[1]));
          }
          else if (keyValue[0].contains("duration"))
          {
            over.setDuration(Integer.parseInt(keyValue[1]));
          }
          else if (keyValue[0].contains("placement"))
          {
            if (keyValue[1].contains("top"))
            {
              over.setPlacment(NonLinearConfiguration.Placement.TOP);
            }
            else if (keyValue[1].contains("bottom"))
            {
              over.setPlacment(NonLinearConfiguration.Placement.BOTTOM);
            }
            else if (keyValue[1].contains("right"))
            {
              over.setPlacment(NonLinearConfiguration.Placement.RIGHT);
            }
            else if (keyValue[1].contains("left"))
            {
              over.setPlacment(NonLinearConfiguration.Placement.LEFT);
            }
          }
          else if (keyValue[0].contains("percentofMargin"))
          {
            over.setPercentofMargin(Integer.parseInt(keyValue[1]));
          }
          else if (keyValue[0].contains("secondsUntilDismissable"))
          {           
            // AllowedFromBeginning becomes 0 seconds, NotAllowed becomes null, and any other value
            // is parsed as whole seconds.
            if (keyValue[1].contains("AllowedFromBeginning"))
            {
              over.setSecondsUntilDismissable(0);
            }
            else if (keyValue[1].contains("NotAllowed"))
            {
              over.setSecondsUntilDismissable(null);
            }
            else
            {
              over.setSecondsUntilDismissable(Integer.parseInt(keyValue[1]));
            }
          }
        }

        overlays.add(over);
      }
    }

    return overlays;
  }
}
