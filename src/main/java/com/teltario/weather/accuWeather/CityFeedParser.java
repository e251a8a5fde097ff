/*
 * Searches the feed's city-find service for places matching a typed name and returns each
 * candidate as a MessageCityFind. The constructor encodes the query into the URL and picks a
 * langId, either the one passed in or BaseFeedParser.localeMappingLangId(). parse() then opens the
 * stream through getInputStream(), runs one SAX pass and closes the stream. Candidates are
 * collected in document order through one reused scratch object, which is copied for each location
 * element.
 */
package com.teltario.weather.accuWeather;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class CityFeedParser {
	
	static String feedUrlString = "http://asus1.accu-weather.com/widget/asus1/city-find.asp?location=";
	static String nameSpaceString = "http://www.accuweather.com";
	private URL feedUrl = null;
	
	/**
	 * queryCity must not be null. URLEncoder turns spaces into "+" and other reserved characters
	 * into %XX escapes, so "New York" becomes "New+York".
	 */
	public CityFeedParser(String queryCity, int cityQueryByLocale) {
		        
		String encodeCity = "";
				
		try {
			encodeCity = URLEncoder.encode(queryCity, "UTF-8");		
		}catch (UnsupportedEncodingException e1) {
	        e1.printStackTrace();
	    }
		
        try 
        {        	
        	String strfeed;
        	if(cityQueryByLocale == 0) {
        		// no language given, query by the default locale's language ID
        		strfeed  = feedUrlString + encodeCity + "&langId="+BaseFeedParser.localeMappingLangId();
        	}else {
        		strfeed  = feedUrlString + encodeCity + "&langId="+cityQueryByLocale;
        	}

    		// Any literal spaces left in the assembled string are replaced with hyphens before the
    		// URL is built.
    		feedUrl = new URL(strfeed.replaceAll(" ", "-"));        	
    		
        	Log.i("[CityFeedParser]", "queryCity="+queryCity+", encodeCity="+encodeCity);
    		Log.i("[CityFeedParser]", "this.feedUrl="+feedUrl);
    		
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
		}
    }

	
	/**
	 * Opens a new connection on each call, with 30-second connect and read timeouts; I/O errors
	 * and timeouts are rethrown unchecked.
	 */
	protected InputStream getInputStream() {	
		HttpURLConnection urlCon;
		
        try
        {
        	urlCon = (HttpURLConnection)feedUrl.openConnection();
        	urlCon.setConnectTimeout(30000);
        	urlCon.setReadTimeout(30000);

        	// Any non-200 status is reported as a network failure. parse() closes the returned
        	// stream.
        	if(urlCon.getResponseCode()!=HttpURLConnection.HTTP_OK)
        	{
        		urlCon.disconnect();
        		throw new RuntimeException("[Warning] Network is not connected.");
         	}
        	
            return urlCon.getInputStream();
                        
        } catch (SocketTimeoutException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
	
    /**
     * Returns one entry for each citylist/location element, in document order; the list is empty
     * when the feed lists no matches.
     */
    public List<MessageCityFind> parse() { 
    	final MessageCityFind currentMessage = new MessageCityFind();
    	final List<MessageCityFind> messages = new ArrayList<MessageCityFind>();
        RootElement root = new RootElement(nameSpaceString, "adc_database");
                
        Element listElement = root.getChild(nameSpaceString, "citylist");             
        Element msElement   = listElement.getChild(nameSpaceString, "location");
       
        msElement.setStartElementListener(new StartElementListener()  {
        	// Attributes are looked up with an empty namespace URI, so they must be unqualified; a
        	// missing attribute yields null, which is passed straight to the setter.
        	public void start(Attributes attributes) {
        	    
        		currentMessage.setCity(attributes.getValue("", "city"));
            	
        		currentMessage.setCountry(attributes.getValue("", "country"));
            	
        		currentMessage.setAdminArea(attributes.getValue("", "adminArea"));
            	
            	currentMessage.setLocation(attributes.getValue("", "location"));
            	
            	// The copy is appended when the element starts, because all its data comes from
            	// attributes; each entry is then independent of the scratch object.
            	messages.add(currentMessage.copy());
        	}
        }); 
    
        InputStream stream = null;
        try {
            stream = this.getInputStream();
            // The reply is decoded as UTF-8, and the start listener runs during this call.
            Xml.parse(stream, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Closing the stream releases the connection; an exception thrown by close() is
            // ignored.
            if (stream != null) try { stream.close(); } catch (IOException e) { }
        }
        
        return messages;
    }


}
