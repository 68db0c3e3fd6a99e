/*
 * Pairs a status code with response data in two final fields; toString prints both for logging.
 */
package com.teltaria.util;

public class NetworkTuple <X, Y> { 
  public final X status_code; 
  public final Y data; 
  public NetworkTuple(X x, Y y) { 
    this.status_code = x; 
    this.data = y; 
  }
  
  @Override
  public String toString() {
	  String result = "------Network Tuple-----\n";
	  result += "status code:" + status_code + "\n";
	  result += "data:\n" + data;
	  return result;
  }
}
