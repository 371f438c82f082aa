/*
 * Holds fixed station constants: a display name, two link addresses and the stream address that
 * RadioService plays; the class cannot be instantiated.
 */
package it.alnelio.app;

final class Station {
    static final String NAME = "Stazione Esempio";
    static final String WEBSITE = "https://www.station.example";
    static final String WHATSAPP = "https://wa.me/390000000000";
    static final String STREAM =
            "https://stream.station.example/live-64.aac";

    private Station() { }
}
