package org.obvobex.hook;

/*********************************************************************************************************************************
* Helper class to compose the JSON from a cluster tree.
*/
public final class JsonBuffer {

           /**
            * String buffer that holds the result.
            */
           StringBuffer buffer;

           /**
            * Integer for object identification 
            */
           int nextId;

           /**
            * Creates an empty JSON string buffer. 
            */
           public JsonBuffer() {
                           // The root takes id 0, and each appended node takes the next number.
                           nextId = 0;
                           buffer = new StringBuffer();
           }
}
