/*
 * Empty abstract base with no members; only subclasses can be instantiated.
 */
package com.dranero.tyson.asyncapi2;

public abstract class AsyncApiBase {
}
