/*
 * Downloads an XML statistics document and extracts the timestamp, status, game time, weather and
 * per-server player counts through XPath queries. The constructor fetches once right away; later
 * fetch calls reparse only when the timestamp differs from the stored one, and the getters return
 * the values last stored.
 */
package com.torrodex.client.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WurmXMLStats
{
	private String statsFile = "http://stats.example/battles/stats.xml";
	/**
	 * Starts at 0, so a document whose timestamp is 0 counts as unchanged on the first fetch:
	 * loaded becomes true while every text field stays null and the list empty.
	 */
	private long timestamp = 0;
	private String wurmTime;
	private String weather;
	private String status;

	private List<ServerStatus> servers = new ArrayList<>();
	private boolean loaded = false;

	WurmXMLStats(final String statsFile)
	{
		this.statsFile = statsFile;
		fetch();
	}
	
	/**
	 * Returns true only when a new timestamp was parsed completely; an unchanged timestamp returns
	 * false with loaded true, and any exception is printed and returns false with loaded false,
	 * keeping earlier values.
	 */
	boolean fetch()
	{
		loaded = false;

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the downloaded document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new URL(statsFile).openStream());
			doc.normalize();

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile("/statistics/timestamp/text()");

			long tStamp = Long.parseLong((String) expr.evaluate(doc, XPathConstants.STRING));

			if (tStamp == timestamp)
			{
				loaded = true;
				return false;
			}
			timestamp = tStamp;

			expr = xpath.compile("/statistics/status/text()");
			this.status = (String) expr.evaluate(doc, XPathConstants.STRING);

			expr = xpath.compile("/statistics/wurmtime/text()");
			this.wurmTime = (String) expr.evaluate(doc, XPathConstants.STRING);

			expr = xpath.compile("/statistics/weather/text()");
			this.weather = (String) expr.evaluate(doc, XPathConstants.STRING);

			expr = xpath.compile("//statistics/servers/server");
			NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

			// Cleared before refilling, so a missing or non-numeric players or maxplayers
			// attribute throws midway and leaves the list only partly refilled.
			servers.clear();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element node = (Element) nodes.item(i);
				servers.add(new ServerStatus(node.getAttribute("name"),
					Integer.parseInt(node.getAttribute("players")), Integer.parseInt(node.getAttribute("maxplayers"))));
			}

			loaded = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return loaded;
	}
	
	public String getWurmTime()
	{
		return wurmTime;
	}
	
	public String getWeather()
	{
		return weather;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	/**
	 * One row per server in document order: name, status text and player count as a string; with
	 * no servers the result is an empty array.
	 */
	public String[][] getServerTable()
	{
		final ArrayList<String[]> data = new ArrayList<>();
		servers.forEach(s -> data.add(new String[] { s.getName(), s.getStatus(), String.valueOf(s.getPlayers()) }));
		return data.toArray(new String[data.size()][3]);
	}
	
	public boolean isLoaded()
	{
		return loaded;
	}
}
