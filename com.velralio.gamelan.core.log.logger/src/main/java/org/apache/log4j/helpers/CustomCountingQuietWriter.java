/*
 * Writes strings to the wrapped writer, adds each string's encoded byte length to the count, and
 * sends I/O failures to the error handler rather than throwing.
 */
package org.apache.log4j.helpers;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.ErrorHandler;

public class CustomCountingQuietWriter extends CountingQuietWriter{
	
	protected String encoding;
	
	   public CustomCountingQuietWriter(final Writer writer, final ErrorHandler eh, String encoding) {
	        super(writer, eh);
	        this.encoding = encoding;
	    }
	
	   /**
	    * Encoding stays null, so bytes are counted in the platform charset.
	    */
	   public CustomCountingQuietWriter(final Writer writer, final ErrorHandler eh) {
	        super(writer,eh);
	    
	    }
	   
	   public void write(final String string) {
	        try {
	            out.write(string);	         
	            // count the encoded bytes, falling back to the platform charset when no encoding was given
	            count += (this.encoding == null ? string.getBytes() : string.getBytes(this.encoding)).length;
	        } catch(IOException e) {
	            // An unknown encoding name fails only after the text was written, so that text
	            // stays uncounted.
	            errorHandler.error("Write failure.", e, ErrorCode.WRITE_FAILURE);
	        }
	    }
}
