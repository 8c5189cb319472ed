/*
 * Empty abstract class; subclasses gain no fields or behavior from it.
 */
package com.dranero.reactnative.rntyson.tyson.service;

public abstract class AbstractServiceSupport {
}
