package com.cytelix.util;

import java.util.Date;

public class Profiler {

/*
  Simple stop-watch utility for performance reporting
 */


  private String msg;
  private long startTime;
  
  // standard constructor
  // the msg argument is a discriptive word for the method being profiled
  // the timing clock starts running when the object is created
  
  public Profiler(String msg) {
    this.msg = msg;
    startTime  = (new Date()).getTime();
  }
  
  
  // method takes measure of elapsed time and displays result
  
  public void measure(){
    long endTime = (new Date()).getTime();
    System.out.println("\t\t" + msg +": duration " + 
		       (endTime-startTime) + " ms.");
  }
  

}
