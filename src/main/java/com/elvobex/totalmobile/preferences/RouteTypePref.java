/*
 * Route preference with two values, Shortest and Fastest.
 */
package com.elvobex.totalmobile.preferences;

public enum RouteTypePref { Shortest, Fastest }
