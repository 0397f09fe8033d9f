/*
 * Callbacks for measurements, distances, directional distances and key presses, typed by the Disto
 * enums.
 */
package com.elvobex.sketcher;

import java.util.EventListener;

/**
 * Listener for Disto events.
 */
public interface DistoListener extends EventListener
{

    void onDistoMeasurement(int iMeasureMode, DistoUnits distoUnit, DistoDirections dir);

    void onDistoDistance(float fDistance);

    void onDistoLeMeasurement(float fDistance, DistoLeDirections dir);

    void onDistoKey(DistoKeys distoKey);
}
