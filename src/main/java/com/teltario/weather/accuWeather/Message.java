/*
 * Holds one weather reading as parsed strings: the city, the current conditions (temperature,
 * description, icon code, real-feel, wind speed and direction, humidity and a link), and the units
 * for temperature and speed. BaseFeedParser fills one scratch instance through the setters and
 * stores copies made by copy(). Values are kept as the feed sends them, apart from trimming.
 */
package com.teltario.weather.accuWeather;

public class Message implements Comparable<Message> {
	
	/**
	 * Set from the local/city element; the remaining fields come from currentconditions and units.
	 */
	private String local_city;
	
	private String curcond_weathertext;
	private String curcond_temperature;
	private String curcond_weathericon;
	private String curcond_realfeel;
	private String curcond_windspeed;
	private String curcond_winddirection;
	private String curcond_humidity;
	private String curcond_url;
	
	private String units_temp;
	private String units_speed;
	
	
	public String getCity() {
        return local_city;
    }
 
    /**
     * Every setter trims surrounding whitespace from the feed text, so a null argument throws
     * NullPointerException instead of being stored.
     */
    public void setCity(String city) {
        this.local_city = city.trim();
    }
    
    //weathertext
    public String getWeathertext() {
        return curcond_weathertext;
    }
 
    public void setWeathertext(String weathertext) {
        this.curcond_weathertext = weathertext.trim();
    }
    
    //temperature
    public String getTemperature() {
        return curcond_temperature;
    }
 
    public void setTemperature(String temperature) {
        this.curcond_temperature = temperature.trim();
    }
    
    //weathericon
    public String getWeathericon() {
        return curcond_weathericon;
    }
 
    public void setWeathericon(String weathericon) {
        this.curcond_weathericon = weathericon.trim();
    }
    
    //realfeel
    public String getRealfeel() {
        return curcond_realfeel;
    }
 
    public void setRealfeel(String realfeel) {
        this.curcond_realfeel = realfeel.trim();
    }
    
    //windspeed
    public String getWindspeed() {
        return curcond_windspeed;
    }
 
    public void setWindspeed(String windspeed) {
        this.curcond_windspeed = windspeed.trim();
    }
    
    //winddirection
    public String getWinddirection() {
        return curcond_winddirection;
    }
 
    public void setWinddirection(String winddirection) {
        this.curcond_winddirection = winddirection.trim();
    }
    
    //humidity
    public String getHumidity() {
        return curcond_humidity;
    }
 
    public void setHumidity(String humidity) {
        this.curcond_humidity = humidity.trim();
    }
    
    //url
    public String getUrl() {
        return curcond_url;
    }
 
    public void setUrl(String url) {
        this.curcond_url = url.trim();
    }
    
    //unit
    public String getUnits_temp() {
        return units_temp;
    }
 
    public void setUnits_temp(String units_temp){
        this.units_temp = units_temp.trim();
    }
    
    public String getUnits_speed() {
        return units_speed;
    }
 
    public void setUnits_speed(String units_speed) {
       this.units_speed = units_speed.trim();
    }
    
    /**
     * Copies field by field; Strings are immutable, so the copy shares no mutable state with the
     * original, and the parser can keep reusing its scratch object.
     */
    public Message copy() {
        Message copy = new Message();
        copy.local_city = this.local_city;
        
        copy.curcond_weathertext     = this.curcond_weathertext;
        copy.curcond_temperature     = this.curcond_temperature;
        copy.curcond_weathericon     = this.curcond_weathericon;
        copy.curcond_realfeel        = this.curcond_realfeel;
        copy.curcond_windspeed       = this.curcond_windspeed;
        copy.curcond_winddirection   = this.curcond_winddirection;
        copy.curcond_humidity        = this.curcond_humidity;
        copy.curcond_url             = this.curcond_url;
        
        copy.units_temp              = this.units_temp;
        copy.units_speed             = this.units_speed;
        return copy;
    }
 
	/**
	 * Every pair compares as equal, so a stable sort such as Collections.sort leaves a list of
	 * messages in its original order.
	 */
	@Override
	public int compareTo(Message another) {
		return 0;
	}
}
