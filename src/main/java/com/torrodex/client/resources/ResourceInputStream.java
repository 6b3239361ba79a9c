/*
 * Passes every read to the wrapped stream and remembers which resource name the stream came from.
 */
package com.torrodex.client.resources;

import java.io.FilterInputStream;
import java.io.InputStream;

class ResourceInputStream extends FilterInputStream {
    private String resourceName;

    ResourceInputStream(String aResourceName, InputStream aIn) {
        super(aIn);
        this.resourceName = aResourceName;
    }

    String getResourceName() {
        return this.resourceName;
    }
}
