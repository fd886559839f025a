/*
 * Empty package-private class; it declares no fields, constructors or methods.
 */
package com.zalletia.emylive;

class EMyLiveProActivityPlaceholder {
}
