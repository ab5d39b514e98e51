package com.soltefen.mobile.capture.views;

/**
 * Maps the constructor styles to states: body normal, footer pressed, tail selected, head
 * disabled.
 */
public class ProcessorSettings implements StateStyles {

    public final Style head, body, tail, footer;

    public ProcessorSettings(Style head, Style body, Style tail, Style footer) {
        this.head = head;
        this.body = body;
        this.tail = tail;
        this.footer = footer;
    }

    @Override
    public Style normalStyle() {
        return body;
    }

    @Override
    public Style pressedStyle() {
        return footer;
    }

    @Override
    public Style selectedStyle() {
        return tail;
    }

    @Override
    public Style disabledStyle() {
        return head;
    }

}
