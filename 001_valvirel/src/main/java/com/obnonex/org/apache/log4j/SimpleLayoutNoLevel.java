package com.obnonex.org.apache.log4j;

import com.obnonex.org.apache.log4j.spi.LoggingEvent;

/**
 * Like {@link SimpleLayout} but without the level: the rendered message followed by a line
 * separator.
 */
public class SimpleLayoutNoLevel extends SimpleLayout {

  public String format(LoggingEvent event) {
    return event.getRenderedMessage() + LINE_SEP;
  }
}
