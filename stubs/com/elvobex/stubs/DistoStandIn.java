// Stand-in for a Leica Disto laser meter on its Bluetooth serial link.
package com.elvobex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the app's commands (lines ending "\r\n") from one stream and answers on the other: "gm" measures
 * and sends the distance record ("31..0u+dddddddd ", u = unit code) and, once a direction key was
 * pressed, its record ("5000..+dddddddd "); "sm n" (mode) and "cfm" (receipt) need no answer.
 * aim() sets what the laser points at; commands() = every command received.
 */
public class DistoStandIn extends Thread
{
	private final InputStream commands;
	private final OutputStream replies;
	private final List<String> received = new ArrayList<>();
	private int distance, unit, direction = -1;

	public DistoStandIn(InputStream commands, OutputStream replies)
	{
		this.commands = commands;
		this.replies = replies;
		setDaemon(true);
	}

	/** The distance in units of the given unit code, and the direction key's code (-1: none pressed). */
	public synchronized void aim(int distance, int unit, int direction)
	{
		this.distance = distance;
		this.unit = unit;
		this.direction = direction;
	}

	public synchronized List<String> commands()
	{
		return new ArrayList<>(received);
	}

	@Override
	public void run()
	{
		StringBuilder line = new StringBuilder();
		try
		{
			int c;
			while ((c = commands.read()) >= 0)
			{
				line.append((char) c);
				if (line.indexOf("\r\n") >= 0)
				{
					answer(line.toString().trim());
					line.setLength(0);
				}
			}
		}
		catch (IOException e)
		{
			// the link was closed
		}
	}

	private synchronized void answer(String command) throws IOException
	{
		received.add(command);
		if (command.equals("gm"))
		{
			String reply = String.format(Locale.US, "31..0%d+%08d ", unit, distance);
			if (direction >= 0)
				reply += String.format(Locale.US, "5000..+%08d ", direction);
			replies.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
			replies.flush();
		}
	}
}
