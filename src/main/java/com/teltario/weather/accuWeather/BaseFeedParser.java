/*
 * Builds a request URL for a weather feed from coordinates or a location id, a temperature unit
 * and a language id taken from the default locale, then downloads the XML reply and parses it into
 * Message objects. A caller constructs the parser and calls parse(). parse() registers SAX
 * listeners, opens the HTTP stream through getInputStream() and closes the stream afterwards. The
 * listeners share one scratch Message: leaf elements fill its fields, and the end of each
 * enclosing element moves those values into the result list. localeMappingLangId() is static, and
 * CityFeedParser also calls it to pick a langId.
 */
package com.teltario.weather.accuWeather;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseFeedParser {
	
	/**
	 * Fixed query used only by the no-argument constructor, with coordinates, metric flag and
	 * langId written into it.
	 */
	static String feedUrlString = "http://asus1.accu-weather.com/widget/asus1/weather-data.asp?slat=25.119759&slon=121.502094&metric=1&langId=1";
	/**
	 * Every element the listeners match must carry this namespace; elements in any other namespace
	 * are ignored.
	 */
	static String nameSpaceString = "http://www.accuweather.com";
	private final URL feedUrl;
	
	/**
	 * The index is the langId sent to the feed, and the value is the language code it stands for;
	 * index 0 is empty and is skipped by localeMappingLangId(). Codes such as "en", "zh" and "fr"
	 * repeat, but the lookup stops at the first match, so the later entries 28, 14 and 32 are
	 * reached only through the country overrides.
	 */
	static final String[] WEATHER_QUERY_LOCALE = {"", "en", "es", "fr", "da", "pt", "nl", "nb", "it",   /* 0~8 */
		                                          "de", "sv", "fi", "en", "zh", "zh", "en", "en", "sk",  /* 9~17 */
		                                          "ro", "cs", "hu", "pl", "en", "en", "en", "ru", "ar",  /* 18~26 */		                                      
		                                          "el", "en", "ja", "ko", "tr", "fr", "iw"              /* 27~33 */		                                      
		                                        };
	
	/**
	 * Wrapping MalformedURLException in a RuntimeException lets feedUrl stay final and keeps
	 * checked exceptions out of the constructor's signature.
	 */
	public BaseFeedParser() {
        try {
            feedUrl = new URL(feedUrlString);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
	
	
	public BaseFeedParser(double Lat, double Long, String unit) {
		// For Lat 25.119759 the string is "25.119759" and indexOf(".") is 2, so substring(0, 5)
		// gives "25.11", which truncates rather than rounds; for 25.1 the min() keeps the whole
		// "25.1".
		String strLat  = String.valueOf(Lat);
		String strLong = String.valueOf(Long);
		// keep at most two decimals
		strLat  = strLat.substring(0, Math.min(strLat.length(), strLat.indexOf(".")+3));
		strLong = strLong.substring(0, Math.min(strLong.length(), strLong.indexOf(".")+3));
        
		// Only "C", in any case, gives metric=1; "F", an empty string or any other value gives
		// metric=0, and unit must not be null.
		int unit_code = 0;
		if(unit.equalsIgnoreCase("C"))				unit_code = 1;
		
		 try {			
			 // The langId is resolved here from the current default locale, so a later locale
			 // change does not alter this parser's URL.
			 feedUrl = new URL("http://asus1.accu-weather.com/widget/asus1/weather-data.asp?slat=" + strLat + "&slon=" + strLong + "&metric=" + unit_code + "&langId="+ localeMappingLangId());
		 
		 Log.i("[BaseFeedParser]", feedUrl.toString());
		 } catch (MalformedURLException e) {
            throw new RuntimeException(e);
		 }
	}
	
	/**
	 * Same request as the coordinate constructor, but the place is given as the feed's location
	 * id, which is inserted into the URL without encoding.
	 */
	public BaseFeedParser(String strLocationId, String unit) {				
        
		int unit_code = 0;
		if(unit.equalsIgnoreCase("C"))				unit_code = 1;
		
		 try {			
			 feedUrl = new URL("http://asus1.accu-weather.com/widget/asus1/weather-data.asp?location=" + strLocationId + "&metric=" + unit_code + "&langId="+localeMappingLangId());
		 
		 Log.i("[BaseFeedParser]", feedUrl.toString());
		 } catch (MalformedURLException e) {
            throw new RuntimeException(e);
		 }
	}
	
	/**
	 * Opens a fresh connection on each call, with 30-second connect and read timeouts. A status
	 * other than 200 disconnects and throws, and I/O failures, including timeouts, are rethrown
	 * unchecked, so a caller never receives null.
	 */
	protected InputStream getInputStream() {	
		HttpURLConnection urlCon;
        try
        {	        	
        	urlCon = (HttpURLConnection)feedUrl.openConnection();
        	urlCon.setConnectTimeout(30000);
        	urlCon.setReadTimeout(30000);

        	if(urlCon.getResponseCode()!=HttpURLConnection.HTTP_OK)
        	{
        		urlCon.disconnect();
        		throw new RuntimeException("[Warning] Network is not connected.");
         	}
        	
            // The caller owns the stream and the connection behind it; parse() closes it.
            return urlCon.getInputStream();
        }
        catch(SocketTimeoutException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
	
    /**
     * Returns one Message for each units element, normally a single entry. The local and
     * currentconditions listeners write into messages.get(0), so the feed must close units before
     * either of them; otherwise get(0) throws and the catch below rethrows the error wrapped.
     */
    public List<Message> parse() { 
    	// One scratch object serves all listeners, and only copies of it enter the list, so later
    	// writes to the scratch fields do not change an entry that has already been added.
    	final Message currentMessage = new Message();
    	final List<Message> messages = new ArrayList<Message>();
        RootElement root = new RootElement(nameSpaceString, "adc_database");
        
        Element unitElement = root.getChild(nameSpaceString, "units");       
        unitElement.setEndElementListener(new EndElementListener(){
            public void end() {
                // The copy is taken when units closes, so it holds the unit fields plus whatever
                // earlier elements had already set.
                messages.add(currentMessage.copy());
            }
        });
        unitElement.getChild(nameSpaceString, "temp").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setUnits_temp(body);
        	}
        });
        unitElement.getChild(nameSpaceString, "speed").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setUnits_speed(body);
        	}
        });
        
        Element localElement = root.getChild(nameSpaceString, "local");       
        localElement.setEndElementListener(new EndElementListener(){
            public void end() {
            	// Moves the trimmed city into the first result; if local has no city child the
            	// field is null, toString() throws and the whole parse fails.
            	messages.get(0).setCity(currentMessage.getCity().toString());
            }
        });
        
        localElement.getChild(nameSpaceString, "city").setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                currentMessage.setCity(body);
            }
        });
                
        
        Element currentConditionsElement = root.getChild(nameSpaceString, "currentconditions");       
        
        // Copies all eight current-condition fields into the first result at once. Every child
        // element must have appeared, because a missing one leaves its field null and toString()
        // throws.
        currentConditionsElement.setEndElementListener(new EndElementListener(){
            public void end() {
            	messages.get(0).setTemperature(currentMessage.getTemperature().toString());
            	messages.get(0).setWeathertext(currentMessage.getWeathertext().toString());
            	messages.get(0).setWeathericon(currentMessage.getWeathericon().toString());
            	messages.get(0).setRealfeel(currentMessage.getRealfeel().toString());
            	messages.get(0).setWindspeed(currentMessage.getWindspeed().toString());
            	messages.get(0).setWinddirection(currentMessage.getWinddirection().toString());
            	messages.get(0).setHumidity(currentMessage.getHumidity().toString());
            	messages.get(0).setUrl(currentMessage.getUrl().toString());
            }
        });
        
        currentConditionsElement.getChild(nameSpaceString, "temperature").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setTemperature(body);
        	}
        });
        
        currentConditionsElement.getChild(nameSpaceString, "weathertext").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setWeathertext(body);
        	}
        });
        
        currentConditionsElement.getChild(nameSpaceString, "weathericon").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setWeathericon(body);
        	}
        });

        
        currentConditionsElement.getChild(nameSpaceString, "realfeel").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setRealfeel(body);
        	}
        });

        currentConditionsElement.getChild(nameSpaceString, "windspeed").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setWindspeed(body);
        	}
        });        
        currentConditionsElement.getChild(nameSpaceString, "winddirection").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setWinddirection(body);
        	}
        });
        currentConditionsElement.getChild(nameSpaceString, "humidity").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setHumidity(body);
        	}
        });
        currentConditionsElement.getChild(nameSpaceString, "url").setEndTextElementListener(new EndTextElementListener(){
        	public void end(String body){
        		currentMessage.setUrl(body);
        	}
        });

        InputStream stream = null;
        try {
            stream = this.getInputStream();
            // The body is decoded as UTF-8 whatever the response headers declare; parsing is
            // synchronous, and the listeners above run during this call.
            Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // Any failure, whether network, HTTP status or malformed XML, reaches the caller as a
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            // Closing here releases the connection's stream; an error from close() itself is
            // dropped so it cannot replace the original exception.
            if (stream != null) try { stream.close(); } catch (IOException e) { }
        }
        
        return messages;
    }
    
    // Maps the default locale to the feed's langId; 1 when no language matches
    public static int localeMappingLangId() {
		
		int iQueryLocale = 1;
		
		// The default locale is read on every call, so the result follows the current system
		// language.
		Locale userLocale = Locale.getDefault();
		String strLocaleLanguage = userLocale.getLanguage();		
		String strLocaleCountry  = userLocale.getCountry();
		
		// The loop starts at 1 to skip the empty entry and stops at the first language match, so a
		// repeated code resolves to its lowest index unless a country override below applies.
		for(int i=1; i<WEATHER_QUERY_LOCALE.length; i++) {
			if(strLocaleLanguage.equalsIgnoreCase(WEATHER_QUERY_LOCALE[i])) {
				iQueryLocale = i;				
				
				// Examples: en_GB matches index 1 and becomes 28, fr_CA matches 3 and becomes 32,
				// and zh_TW matches 13 and becomes 14, while en_US stays 1 and zh_CN stays 13.
				if(i == 1) {
					if(strLocaleCountry.equalsIgnoreCase("GB")) {
						iQueryLocale = 28;
					}
				}

				if(i == 3) {
					if(strLocaleCountry.equalsIgnoreCase("CA")) {
						iQueryLocale = 32;
					}
				}	
				
				if(i == 13) {
					if(strLocaleCountry.equalsIgnoreCase("TW")) {
						iQueryLocale = 14;
					}
				}
				
				break;
			}
		}	

		return iQueryLocale;
	}

}
