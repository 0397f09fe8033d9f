/*
 * Empty abstract Runnable base, package-private, adding no members.
 */
package com.elvobex.util;

abstract class BaseRunnable implements Runnable
{
}
