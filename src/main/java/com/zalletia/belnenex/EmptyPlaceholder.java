/*
 * Empty package-private class with no members and no behaviour.
 */
package com.zalletia.belnenex;

class EmptyPlaceholder {
}
