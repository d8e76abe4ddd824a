/*
 * Declares one package-level mutable string, sModellingJson, that any code may reassign.
 */
package com.jalvetec.smartoon.ui.creative.person

var sModellingJson: String = ""
