/*
 * Turns an XML animation-list document either into an AnimationDrawable whose frames are inline
 * SVG elements, or into a list of frames that each hold a drawable path and a duration. For inline
 * frames, each item's svg element is moved into a fragment, turned back into text by
 * getStringFromDoc and parsed by SVGDrawable. Both loaders stop at the first malformed item and
 * return what they collected so far.
 */
package com.galleza.svglib;

import android.graphics.drawable.AnimationDrawable;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SVGAnimationDrawableFactory
{
	/**
	 * Holds one frame's drawable path and duration exactly as read from the item attributes.
	 */
	public static class SVGFrame
	{
		private String _svgPath;
		private int _duration;
		
		public SVGFrame(String svgPath, int duration)
		{
			_svgPath = svgPath;
			_duration = duration;
		}
		
		public int getDuration(){return _duration;}
		public String getSVGPath(){return _svgPath;}
	}
	
	/**
	 * Serializes the fragment with a default identity Transformer; on TransformerException it
	 * prints the trace and returns null.
	 */
	private static String getStringFromDoc(DocumentFragment doc) {
	    String s = null;
	 
	    try {
	     DOMSource domSource = new DOMSource(doc);
	     StringWriter writer = new StringWriter();
	     StreamResult result = new StreamResult(writer);
	     TransformerFactory tf = TransformerFactory.newInstance();
	     Transformer transformer = tf.newTransformer();
	     transformer.transform(domSource, result);
	     writer.flush();
	     s = writer.toString();
	 
	    } catch(TransformerException ex) {
	     ex.printStackTrace();
	    }
	 
	    return s;
	}

	
	public static AnimationDrawable loadFromXML(Document doc)
	{		
		AnimationDrawable ad = new AnimationDrawable();
		
		try
		{
			Element root = doc.getDocumentElement();
			// Boolean.valueOf is true only for "true" in any letter case; a missing attribute
			// gives an empty string and so a repeating animation.
			ad.setOneShot(Boolean.valueOf(root.getAttribute("android:oneshot")));
			
			// Matches item elements at any depth below the root, not only direct children.
			NodeList items = root.getElementsByTagName("item");
			for(int i = 0; i < items.getLength(); i++)
			{
				Node item = items.item(i);
				// Integer.decode also accepts hex, so "0x64" and "100" both give 100; a missing
				// attribute throws and ends the loop.
				int dur = Integer.decode(item.getAttributes().getNamedItem("android:duration").getNodeValue());
				Node svg = item.getFirstChild();
				// skip a single leading node (e.g. whitespace) before the svg element
				if(!svg.getNodeName().equalsIgnoreCase("svg"))
					svg = svg.getNextSibling();
				
				DocumentFragment curFrag = doc.createDocumentFragment();
				// appendChild detaches the svg node from its item, so the caller's Document is
				// modified.
				curFrag.appendChild(svg);
				
				SVGDrawable svgd = new SVGDrawable(getStringFromDoc(curFrag));
				ad.addFrame(svgd, dur);
			}
		}catch(Exception e){ }
		
		return ad;
	}
	
	public static ArrayList<SVGFrame> loadImageListFromXML(Document doc)
	{
		ArrayList<SVGFrame> images = new ArrayList<SVGFrame>();
		
		try
		{
			Element root = doc.getDocumentElement();
			
			NodeList items = root.getElementsByTagName("item");
			for(int i = 0; i < items.getLength(); i++)
			{
				Node item = items.item(i);
				int dur = Integer.decode(item.getAttributes().getNamedItem("android:duration").getNodeValue());
				String location = item.getAttributes().getNamedItem("android:drawable").getNodeValue();
				SVGFrame svgd = new SVGFrame(location,dur);
				images.add(svgd);
			}
		}catch(Exception e){ }
		
		return images;
	}
}
