package com.landato.liveplus.api.xml;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Generic XML parsing class.
 * The general rule is to write setters for all tags we want to parse,
 * with proper java bean naming, and to parse using the setters structure of the returned objects.
 * We can also provide a list of objects which have named setters of all their values
 * and so allow creating a chain of tags which values are set on matching sub object instances.
 */
public class XmlGenericParser {

	private static final String ns = null;
	private static final String LOG_TAG = "XMLParser";
	
	private XmlPullParser parser;
	private List<Class<?>> instantiableClasses;
    /**
     * Setter lookup per class, filled on first use by getSetterMethodsMapByProperty and kept for
     * the life of this parser instance.
     */
    private HashMap<Class<?>, HashMap<String, Method>> mapSettersMapsByClass = new HashMap<Class<?>, HashMap<String, Method>>();
	
	public XmlGenericParser() {
		this.parser = Xml.newPullParser();
		try {
			// Namespace processing is off, so getName() returns the tag exactly as written, prefix
			// included, and that raw name is what gets matched against class and setter names.
			this.parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, "error initializing XmlPullParser", e);
			throw new RuntimeException("error initializing XmlPullParser", e);
		}
	}
	public XmlGenericParser(Class<?>[] instantiableClasses) {
		this();
		// A null array leaves instantiableClasses null, so every child tag is then read as plain
		// text.
		this.instantiableClasses = instantiableClasses == null ? null : Arrays.asList(instantiableClasses);
	}


	/**
	 * reads and instantiates Channel objects from xml tags following setters structure.<br/>
	 * <b>method will close the InputStream after reading</b>
	 * @param in input stream
	 * @return list of Channel objects read from the top xml tag
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	@Deprecated
	public List<?> parse(InputStream in) throws XmlPullParserException, IOException {
	    try {
	        // This overload builds its own parser, so the instance parser and its position are
	        // left untouched.
	        XmlPullParser parser = Xml.newPullParser();
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        parser.setInput(in, null);
	        // Moves to the root start tag, which readObjects requires as its starting event.
	        parser.nextTag();
	        return readObjects(parser, Channel.class);
		} finally {
	        in.close();
	    }
	}
	
	/**
	 * Parses and instantiates objects of type T, and returns them in a list.
	 * @param in InputStream. <b>Method closes stream after parsing</b>
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public <T> List<T> parse(InputStream in, Class<T> readTopObjectType) throws XmlPullParserException, IOException {
	    try {
	        parser.setInput(in, null);
	        parser.nextTag();
	        return readObjects(parser, readTopObjectType);
		} finally {
	        in.close();
	    }
	}
	/**
	 * skip until opening tag corresponding to Class/readTopObjectType . Returns false if no tag found.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public <T> boolean skipToFirstInstance(Class<T> readTopObjectType) throws XmlPullParserException, IOException {
	    // The tag name is the simple class name in lower case, e.g. Item gives "item" and
	    // Item.Enclosure gives "enclosure".
	    String readTopObjectName = readTopObjectType.getSimpleName().toLowerCase(Locale.US);
		boolean done = false;
		// Nested start tags are entered, not skipped, so the search also stops, returning false,
		// at the first END_TAG event, whichever element it closes.
		while( !done && parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
	        String name = parser.getName();
	        if (name.equals(readTopObjectName)) {
	        	// The parser is left on the matching start tag so readObject can read it from
	        	// there.
	        	done = true;
	        	Log.d(LOG_TAG, "tag (" + readTopObjectName + ") found");
		    }
		}
		return done;
	}
	/**
	 * skip until opening tag corresponding to Class/readTopObjectType whose attribute filterParamName
	 * has the value filterParamValue. Returns false if no tag found.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public <T> boolean skipToInstance(Class<T> readTopObjectType, String filterParamName, String filterParamValue) throws XmlPullParserException, IOException {
	    String readTopObjectName = readTopObjectType.getSimpleName().toLowerCase(Locale.US);
		boolean done = false;
		while( !done && parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
	        String name = parser.getName();
	        if (name.equals(readTopObjectName)) {
	        	String tagParamValue = parser.getAttributeValue(ns, filterParamName);
	        	// A null filter value matches only tags that lack the attribute entirely.
	        	if ((filterParamValue == null && tagParamValue == null)
	        			|| (filterParamValue != null && filterParamValue.equals(tagParamValue))) {
	        		done = true;
		        	if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
		        		Log.d(LOG_TAG, "tag (" + readTopObjectName + ", " + filterParamName + "=" + filterParamValue + ") found");
		        	}
	        	}
		    }
		}
		return done;
	}
	/**
	 * Reads and instantiates object from first xml tag found and matching the filters passed in.
	 * Returns null if no matching tag found.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public <T> T readObject(Class<T> readTopObjectType, String filterParamName, String filterParamValue) throws XmlPullParserException, IOException {
		// The search starts from the parser's current position, so the first matching tag after it
		// is returned.
		boolean skipDone = this.skipToInstance(readTopObjectType, filterParamName, filterParamValue);
		if (skipDone) {
			// Null name: the parser is already on the matched start tag, so no require check is
			// needed.
			return this.readObject(parser, readTopObjectType, null);
		}
		return null;
	}
	// enter into rss tag
	private List<Channel> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
	    List<Channel> entries = new ArrayList<Channel>();

	    parser.require(XmlPullParser.START_TAG, ns, "rss");
	    while (parser.next() != XmlPullParser.END_TAG) {
	    	if (parser.getEventType() != XmlPullParser.START_TAG) {
	    		continue;
	    	}
	        String name = parser.getName();
	        // Looks for the channel tags
	        if (name.equals("channel")) {
	            entries.add(readObject(parser, Channel.class, "channel"));
	        } else {
	            skip(parser);
	        }
	    }  
	    return entries;
	}
	
	private <T> List<T> readObjects(XmlPullParser parser, Class<T> readTopObjectType) throws XmlPullParserException, IOException {
	    List<T> readObjects = new ArrayList<T>();
	    String readTopObjectName = readTopObjectType.getSimpleName().toLowerCase(Locale.US);

	    // Any root tag name is accepted; only its direct children named after the type are read,
	    // and other children are skipped with their whole subtree.
	    parser.require(XmlPullParser.START_TAG, ns, null);
	    while (parser.next() != XmlPullParser.END_TAG) {
	    	if (parser.getEventType() != XmlPullParser.START_TAG) {
	    		continue;
	    	}
	       String name = parser.getName();
	       // Looks for the tags named after the requested type
	       if (name.equals(readTopObjectName)) {
	           readObjects.add(readObject(parser, readTopObjectType, readTopObjectName));
	       } else {
	           skip(parser);
	       }
	    }  
	    return readObjects;
	}

	/**
	 * Reads and instantiates object from current xml tag.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private <T> T readObject(XmlPullParser parser, Class<T> clazz, String readTopObjectName) throws XmlPullParserException, IOException {
	    
		// Null when the caller has already placed the parser on the start tag.
		if (readTopObjectName != null) {
        	parser.require(XmlPullParser.START_TAG, ns, readTopObjectName);
    	}
	    T readObject;
		try {
			// The class needs an accessible no-argument constructor; failures are rethrown
			// unchecked.
			readObject = clazz.newInstance();
		} catch (InstantiationException e) {
			Log.e(LOG_TAG, "Error instanciating Object from xml : " + clazz, e);
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			Log.e(LOG_TAG, "Error instanciating Object from xml : " + clazz, e);
			throw new RuntimeException(e);
		}
	    HashMap<String, Method> methodsByProperty = this.getSetterMethodsMapByProperty(clazz);
	    
		int attrCount = parser.getAttributeCount();
		String attrName, attrValue;
		Method setterMethod;
		for (int i =0; i < attrCount; i++) {
			// Names are normalised the same way as setter keys: underscores removed and
			// lower-cased, e.g. "video_id" gives "videoid", matching setVideoId.
			attrName = parser.getAttributeName(i).replace("_", "").toLowerCase(Locale.US);
			setterMethod = methodsByProperty.get(attrName);
			if (setterMethod != null) {
				attrValue = parser.getAttributeValue(i);
				// Attributes are applied before child tags, so a child tag for the same property
				// overwrites the attribute value.
				this.setValue(parser, setterMethod, readObject, attrValue);
            } 
		}

	    // Each child is consumed up to its own end tag, so the END_TAG that ends this loop is this
	    // object's closing tag.
	    while (parser.next() != XmlPullParser.END_TAG) {
	    	if (parser.getEventType() != XmlPullParser.START_TAG) {
	    		continue;
	    	}
	    	
	    	String tagName = parser.getName();
	    	String propName = tagName.replace("_", "").toLowerCase(Locale.US);
	    	setterMethod = methodsByProperty.get(propName);
	    	if (setterMethod != null) {
	    		this.readAndSetValue(parser, setterMethod, readObject, tagName);
	        } else {
	        	skip(parser);
	        }
	    }
		    
	    return readObject;
	}
	
	private HashMap<String, Method> getSetterMethodsMapByProperty(Class<?> clazz) {
		HashMap<String, Method> methodsByProperty = this.mapSettersMapsByClass.get(clazz);
		if (methodsByProperty == null) {
			// Only methods declared on the class itself are found; setters inherited from a
			// superclass are not.
			Method[] methods = clazz.getDeclaredMethods();
			methodsByProperty = new HashMap<String, Method>();
			for (Method method : methods) {
				String methodName = method.getName();
				// "set" and "add" are both three letters long, so substring(3) strips either one,
				// e.g. addItem gives "item".
				if ((methodName.startsWith("set") || methodName.startsWith("add")) && method.getParameterTypes().length == 1) {
					String key = methodName.substring(3).toLowerCase(Locale.US);
					Method previousMethod = methodsByProperty.put(key, method);
					// When two setters map to the same key, the one met last in getDeclaredMethods
					// order wins, and that order is not specified.
					if (previousMethod != null) {
						Log.d(LOG_TAG, "2 similarly named 1 arg setters : " + methodName + ". Keep latest one (parameter type = "
								+ method.getParameterTypes()[0] + "), discard setter with parameter type = " + previousMethod.getParameterTypes()[0]);
					}
					methodsByProperty.put(key, method);
				} 
			}
			this.mapSettersMapsByClass.put(clazz, methodsByProperty);
		}
		return methodsByProperty;
	}
	
	/**
	 * A setter whose parameter type is in instantiableClasses receives a nested object read from
	 * the tag; any other setter receives the tag's text.
	 */
	private void readAndSetValue(XmlPullParser parser, Method methodToCall, Object objectOfMethod, String readTopObjectName) throws IOException, XmlPullParserException {
		
		boolean isSubObject = false;
		Object readObject;
		if (this.instantiableClasses != null) {
			// if setter parameter class is captured as instantiable by this parser
			Class<?> paramType = methodToCall.getParameterTypes()[0];
			if (this.instantiableClasses.contains(paramType)) {
				// then get subobject ...
				readObject = this.readObject(parser, paramType, null);
				isSubObject = true;
				try {
					// ... and set subobject
	            	methodToCall.invoke(objectOfMethod, readObject);
	            } catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, "error calling setter for read value", e);
	            	throw new RuntimeException(e);
                } catch (IllegalAccessException e) {
					Log.e(LOG_TAG, "error calling setter for read value", e);
	            	throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
					Log.e(LOG_TAG, "error calling setter for read value", e);
	            	throw new RuntimeException(e);
                }
			} 
		}
		if (!isSubObject) {
			String simpleValue = this.readText(parser);
			this.setValue(parser, methodToCall, objectOfMethod, simpleValue);
		}
	}
	private void setValue(XmlPullParser parser, Method methodToCall, Object objectOfMethod, String simpleValue) throws IOException, XmlPullParserException {
		Object valueObject = null;
		Class<?> paramType = methodToCall.getParameterTypes()[0];
		
		boolean setterRecognized = true;

		if (String.class.equals(paramType)) {
			valueObject = simpleValue;
		} else if (Date.class.equals(paramType)) {
			// Empty text and the all-zero timestamp both map to null.
			if (simpleValue == null || simpleValue.length() == 0 || "0000-00-00 00:00:00".equals(simpleValue)) {
				valueObject = null;
			} else {
				// First format: day name, day, month name, year, time and numeric zone offset.
				DateFormat df = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z", Locale.US);
				try {
					valueObject = df.parse(simpleValue);
				} catch (ParseException e) {
					try {
						// Fallback numeric format; with three year letters, SimpleDateFormat still
						// parses a four-digit year literally.
						df = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.US); // 2014-12-23 17:05:47
						valueObject = df.parse(simpleValue);
					} catch (ParseException e1) {
						Log.e(LOG_TAG, "Error reading xml date : " + simpleValue, e1);
						// An unparseable date aborts the whole parse.
						throw new RuntimeException(e1);
					}
				}
			}
		} else if (int.class.equals(paramType) || Integer.class.equals(paramType)) {
			if (simpleValue == null) {
				valueObject = null;
			} else if ("".equals(simpleValue)) {
				valueObject = null;
			} else {
				// Non-numeric or out-of-range text such as "12abc" throws NumberFormatException,
				// which aborts the parse.
				valueObject = Integer.valueOf(simpleValue);
			}
			// Primitive setters cannot take null through invoke, so a missing value becomes 0.
			if (valueObject == null) {
				if (paramType.isPrimitive()) {
					valueObject = Integer.valueOf(0);
				} 
			}
		} else if (long.class.equals(paramType) || Long.class.equals(paramType)) {
			if (simpleValue == null) {
				valueObject = null;
			} else if ("".equals(simpleValue)) {
				valueObject = null;
			} else {
				valueObject = Long.valueOf(simpleValue);
			}
			if (valueObject == null) {
				if (paramType.isPrimitive()) {
					valueObject = Long.valueOf(0);
				} 
			}
		} else if (boolean.class.equals(paramType) || Boolean.class.equals(paramType)) {
			if (simpleValue == null) {
				valueObject = null;
			} else {
				boolean value = false;
				// Only "1" and "true" (in any case) give true; any other text, such as "yes",
				// gives false.
				if ("0".equals(simpleValue)) {
					value = false;
				} else if ("1".equals(simpleValue) || "true".equalsIgnoreCase(simpleValue)) {
					value = true;
				} else {
					value = false;
				}
				valueObject = Boolean.valueOf(value);
			}
			if (valueObject == null) {
				if (paramType.isPrimitive()) {
					valueObject = Boolean.valueOf(false);
				} 
			}
		} else {
			// The tag's text or the attribute is already read, so the parser stays where it is.
			Log.w(LOG_TAG, "setter type not recognized. Ignored.");
			setterRecognized = false;
		}
		
		if (setterRecognized) {
			try {
            	// Exceptions thrown inside the setter arrive wrapped in InvocationTargetException;
            	// all failures are rethrown unchecked.
            	methodToCall.invoke(objectOfMethod, valueObject);
            } catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "error calling setter for read value", e);
            	throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
				Log.e(LOG_TAG, "error calling setter for read value", e);
            	throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
				Log.e(LOG_TAG, "error calling setter for read value", e);
            	throw new RuntimeException(e);
            }
		}
	}

	// Processes link tags in the feed.
	private String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String link = "";
	    parser.require(XmlPullParser.START_TAG, ns, "link");
	    String tag = parser.getName();
	    String relType = parser.getAttributeValue(null, "rel");  
	    if (tag.equals("link")) {
	        if (relType.equals("alternate")){
	            link = parser.getAttributeValue(null, "href");
	            parser.nextTag(); 
	        } 
	    }
	    parser.require(XmlPullParser.END_TAG, ns, "link");
	    return link;
	}
	
	// Extracts the text value of the current tag.
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    // An empty element, or one whose first child is an element, yields "".
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    // Nested elements are skipped, which leaves the parser on the element's end tag, as
	    // readObject's child loop expects.
	    while (parser.getEventType() == XmlPullParser.START_TAG) {
	        skip(parser);
	        parser.nextTag();
	    }
	    return result;
	}
	/**
	 * skips subxml tags from current one.
	 * makes sure parser is back on end tag corresponding to current start tag when skipping is done.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    // Must start on a START_TAG; depth counts open elements, so it returns on the matching
	    // END_TAG.
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}

}
