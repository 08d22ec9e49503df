/*
 * Supplies subclasses a JsonSerializer instance for turning response bodies into result objects.
 */
package com.ly.spat.dsf.client.v2;

import com.ly.spat.dsf.serializer.JsonSerializer;
import com.ly.spat.dsf.serializer.Serializer;

public abstract class AbstractFuture  {

    protected final Serializer serializer = new JsonSerializer();
}
