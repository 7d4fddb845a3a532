/*
 * Empty package-private class with no fields or methods.
 */
package com.qualavik.mylittlepet.ui.common;

class Placeholder {
}
