/*
 * Turns messages from a Bluetooth connection into callbacks on registered listeners. handleMessage
 * dispatches on msg.what: connection-state, device-name and toast messages go straight to
 * listeners, and ready-parsed distance messages go to DistoListener. Raw byte chunks go to
 * onReceiveData, which buffers text until a CRLF ends it and then hands the line to parseMessage.
 * parseMessage splits the line into 16-character blocks and matches each against the distance,
 * direction and code patterns, keeping distance, units and lastCode in fields between calls. A
 * distance from one line and a direction from a later line therefore combine into one measurement,
 * after which resetState clears them.
 */
package com.elvobex.sketcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DistoBluetoothHandler extends Handler {

    /**
     * Holds -1 until a code block has been parsed; hasCode tests for that value.
     */
    private int lastCode;
    private int distance;
    private String deviceName = null;
    private DistoUnits units;
    private String receiveBuffer = "";
    /**
     * Held as plain EventListener so one object may implement several listener interfaces; each
     * dispatch loop filters by instanceof.
     */
    private ArrayList<EventListener> listeners = new ArrayList<EventListener>();
    /**
     * Group 1 is a single unit digit and group 2 an eight-digit distance, so parseInt stays within
     * int range, at most 99999999.
     */
    protected Pattern distancePattern = Pattern.compile("31\\.\\.0(\\d)\\+(\\d{8}) ");
    /**
     * Only the first four-digit group is read into lastCode; the second group is matched but
     * ignored.
     */
    protected Pattern codePattern = Pattern.compile("13\\.{4}\\+(\\d{4})(\\d{4}) ");
    protected Pattern directionPattern = Pattern.compile("5000\\.\\.\\+(\\d{8}) ");

    public DistoBluetoothHandler(){
        lastCode = -1;
        deviceName = null;
        resetState();
    }

    private boolean endsWithCrLf(String s){
        return s.endsWith("\r\n");
    }

    private boolean matchesPattern(Pattern p, CharSequence c){
        boolean retval = false;
        Matcher m = p.matcher(c);
        retval = m.find();
        return retval;
    }

    /**
     * For example, lastCode -1, the value before any code arrives, is rejected, so a distance
     * alone does not yield ENTER_KEY.
     */
    private boolean isEnterKey(int code){
        return (code >= 76 || code == 75);
    }

    private void parseMessage(String in){
        Log.d("Sketch", "DistoBluetoothHandler: ParseMessage: message=" + in);
        in = in.replaceAll("\r\n", "");
        // Each code is 16 characters in length
        if(in.length() % 16 != 0) {
            // A line whose length is not a multiple of 16 is dropped silently: no listener is told
            // and no field changes.
            return;
        }

        int fail = 0;
        DistoDirections foundDirection = DistoDirections.UNKNOWN;
        DistoKeys key = DistoKeys.UNKNOWN;

        // A 32-character line, for example, gives two blocks. The patterns are tried in the order
        // distance, direction, code, and a block matching none marks the whole line as failed.
        for(int i = 0; i < in.length(); i += 16) {
            String s = in.substring(i, i + 16);
            if (matchesPattern(distancePattern, s)){
                Matcher m = distancePattern.matcher(s);
                m.find();
                String unitStr = m.group(1);
                String distanceStr = m.group(2);
                if(unitStr != null) {
                    int iVal = Integer.parseInt(unitStr);
                    // units and distance are fields, so they survive into later lines until a
                    // measurement or a failure resets them.
                    units = DistoUnits.fromCode(iVal);
                } else {
                    fail = 1;
                }
                if(distanceStr != null) {
                    distance = Integer.parseInt(distanceStr);
                } else {
                    fail = 1;
                }
                // ENTER_KEY is reported only when isEnterKey accepts the most recent lastCode and
                // this distance block parsed without failure.
                if(isEnterKey(lastCode) && fail == 0) {
                    key = DistoKeys.ENTER_KEY;
                }
            } else if(matchesPattern(directionPattern, s)){
                int nDirection = -1;
                Matcher m = directionPattern.matcher(s);
                m.find();
                String directionStr = m.group(1);
                if(directionStr != null){
                    nDirection = Integer.parseInt(directionStr);
                    foundDirection = DistoDirections.fromCode(nDirection);
                    // A direction number that maps to no known direction is reinterpreted as a
                    // key, combined with lastCode.
                    if(foundDirection == DistoDirections.UNKNOWN){
                        key = DistoKeys.fromCodeAndDevice(nDirection, lastCode);
                    }
                } else {
                    fail = 1;
                }
            } else if(matchesPattern(codePattern, s)){
                Matcher m = codePattern.matcher(s);
                m.find();
                String codeString = m.group(1);
                if(codeString != null) {
                    lastCode = Integer.parseInt(codeString);
                } else {
                    fail = 1;
                }
            } else {
                fail = 1;
            }
        }
        // A measurement takes priority over a key or a failure, and a zero distance never counts
        // as a reading. foundDirection is local, so the direction must arrive in this line, while
        // distance and units may come from an earlier one.
        if(distance != 0 && units != DistoUnits.UNKNOWN && foundDirection != DistoDirections.UNKNOWN) {
            for (EventListener eventListener : listeners) {
                if (eventListener instanceof DistoListener) {
                    ((DistoListener) eventListener).onDistoMeasurement(distance, units, foundDirection);
                }
            }
            resetState();
        } else if(key != DistoKeys.UNKNOWN) {
            for (EventListener eventListener : listeners) {
                if (eventListener instanceof DistoListener) {
                    ((DistoListener) eventListener).onDistoKey(key);
                }
            }
        } else if(fail != 0) {
            for (EventListener eventListener : listeners) {
                if (eventListener instanceof TextListener) {
                    ((TextListener) eventListener).onTextChanged("Error receiving Disto data");
                }
            }
            resetState();
        }
    }

    /**
     * lastCode is left alone, so enter-key detection keeps working after a reset.
     */
    private void resetState(){
        distance = 0;
        units = DistoUnits.UNKNOWN;
    }

    public void addListener(EventListener listener){
        // A duplicate registration is ignored; the check uses the listener's equals.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    protected  void onReceiveData(String data){
        // Chunks may split a line anywhere, so nothing is processed until the accumulated text
        // ends with CRLF.
        receiveBuffer += data;
        if(endsWithCrLf(receiveBuffer)){
            Log.d("BluetoothHandler", "onReceiveData: [" + receiveBuffer.trim() + "]");

            // The exact line "?" followed by CRLF means a tap timeout and is not parsed. Lines
            // starting with "@E" are discarded with no callback.
            if(receiveBuffer.compareTo("?\r\n") == 0) {
                for (EventListener eventListener : listeners) {
                    if (eventListener instanceof TapListener) {
                        ((TapListener) eventListener).onTapTimeout();
                    }
                }
            } else if(!receiveBuffer.startsWith("@E")) {
                // onSaveRequested fires for every other complete line before parsing, whether or
                // not the line then parses.
                for (EventListener eventListener : listeners) {
                    if (eventListener instanceof DocumentListener) {
                        ((DocumentListener) eventListener).onSaveRequested();
                    }
                }
                parseMessage(receiveBuffer);
            }
            // The buffer is cleared in all three branches so the next line starts empty.
            receiveBuffer = "";
        }
    }

    public int getLastCode(){
        return lastCode;
    }

    /**
     * Method to handle messages posted by the Bluetooth connection
     * */
    @Override
    public void handleMessage(Message msg){
        switch(msg.what){
            case 1:
                // Connection state changed
                switch(msg.arg1){
                    // arg1 values 0 and 1 both lead to onRefresh; values other than 0 to 3 are
                    // ignored.
                    case 0:
                    case 1:
                        for(EventListener eventListener : listeners){
                            if(eventListener instanceof DocumentListener){
                                ((DocumentListener)eventListener).onRefresh();
                            }
                        }
                        break;
                    case 2:
                        for(EventListener eventListener : listeners){
                            if(eventListener instanceof DocumentListener){
                                ((DocumentListener)eventListener).onDocumentLoaded();
                            }
                        }
                        break;
                    case 3:
                        for(EventListener eventListener : listeners){
                            if(eventListener instanceof DocumentListener){
                                ((DocumentListener)eventListener).onDocumentClosed();
                            }
                        }
                        break;
                }
                break;
            case 4:
                deviceName = msg.getData().getString("device_name");
                for(EventListener eventListener : listeners){
                    if(eventListener instanceof DocumentListener){
                        ((DocumentListener)eventListener).onNameChanged(deviceName);
                    }
                }
                break;
            case 2:
                // obj holds the bytes and arg1 the count of valid ones; decoding uses the platform
                // default charset.
                byte [] buff = (byte[])msg.obj;
                String readMessage = new String(buff, 0, msg.arg1);
                onReceiveData(readMessage);
                break;
            case 101:
                Bundle dBundle = msg.getData();
                // This local shadows the distance field, which this message leaves unchanged.
                float distance = dBundle.getFloat("MESSAGE_KEY_DISTANCE");
                for(EventListener eventListener : listeners){
                    if(eventListener instanceof DistoListener){
                        ((DistoListener)eventListener).onDistoDistance(distance);
                    }
                }
                Log.d("Sketch", "DistoBluetoothHandler: handleMessage: MESSAGE_READ_DISTANCE: distance=" + distance);
                break;
            case 105:
                Bundle dirBundle = msg.getData();
                float distance_le = dirBundle.getFloat("MESSAGE_KEY_DISTANCE");
                int direction = dirBundle.getInt("MESSAGE_KEY_DIRECTION");
                // The integer direction is translated through DistoLeDirections before delivery.
                DistoLeDirections directions = DistoLeDirections.fromCode(direction);
                for(EventListener eventListener : listeners){
                    if(eventListener instanceof DistoListener){
                        ((DistoListener)eventListener).onDistoLeMeasurement(distance_le, directions);
                    }
                }
                Log.d("Sketch", "DistoBluetoothHandler: handleMessage: MESSAGE_READ_DIRECTION: distance=" + distance_le + ", direction=" + direction);
                break;
            case 5:
                for(EventListener eventListener : listeners){
                    if(eventListener instanceof TextListener){
                        ((TextListener)eventListener).onTextChanged(msg.getData().getString("toast"));
                    }
                }
                break;
        }
    }

    /**
     * Becomes true once any code block has been parsed; no method here sets lastCode back to -1.
     */
    public boolean hasCode(){
        boolean retval = false;
        if(lastCode != -1){
            retval = true;
        }
        return retval;
    }

}
