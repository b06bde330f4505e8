/*
 * Which side sends an email: the app or the server.
 */
package com.solnonia.vtlib.model.impl;

public enum EmailSender {
    APP,
    SERVER
}
