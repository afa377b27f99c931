/*
 * Makes the free-edition activity the one the widget opens.
 */
package com.quatedor.weatherforecats;

public class WeatherForecatsApplicationFree extends WeatherForecatsApplication {

	@Override
	public Class<?> getMainApplicationClass() {
		return WeatherForecatsActivityFree.class;
	}
}
