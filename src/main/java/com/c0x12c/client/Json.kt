/*
 * Turns any value into JSON text through one shared Jackson ObjectMapper.
 */
package com.c0x12c.client

import com.fasterxml.jackson.databind.ObjectMapper

object Json {
  private val mapper = ObjectMapper()

  fun write(value: Any?): String = mapper.writeValueAsString(value)
}
