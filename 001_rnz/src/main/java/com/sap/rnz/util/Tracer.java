/*
 * Times named code regions per thread and reports totals across threads. Callers bracket a region
 * with startTrace and stopTrace on the same point. Each thread, identified by its name, gets its
 * own table of TracePoint records, and every point ever touched is also kept in one sorted set.
 * collectTrace sums one point's records over all threads, and dumpToStream prints that sum for
 * each recorded point. All work goes through one shared instance whose synchronized methods
 * serialize access to the static tables.
 */
package com.sap.rnz.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The simplest possible profiler.
 * Can help to profile only simple things and without mulitple concurrent entry/exits support.
 * Enter methods entering method startTrace("my-point"); and method stopTrace.
 */
public class Tracer {

    /**
     * Per-thread record for one point: reenterCounter is the current nesting depth, nhits counts
     * starts, and elapsedTime accumulates milliseconds of outermost spans only.
     */
    public class TracePoint {
        Object  name;
        int     reenterCounter;
        long    startTime;
        long    elapsedTime;
        long    nhits;

        TracePoint(Object n) {
            name = n;
            reenterCounter=0;
            startTime=0;
            elapsedTime=0;
            nhits=0;
        }
    }
    /**
     * Sorted by natural order, so points must be mutually comparable; this set also fixes the
     * order of dump lines.
     */
    public static TreeSet       points = new TreeSet();
    /**
     * Maps a thread name to that thread's Hashtable of point to TracePoint, so threads sharing a
     * name share records.
     */
    public static Hashtable     threads = new Hashtable();
    static Tracer               internalTracer = new Tracer();    

    

    protected Tracer() {
    }



    /**
     * Lazily creates the caller's table and the point's record, and adds the point to points the
     * first time any thread uses it.
     */
    private synchronized TracePoint getTracePoint(Object point) {
        Hashtable tpoints = (Hashtable)threads.get(Thread.currentThread().getName());
        if (tpoints == null) {
            tpoints = new Hashtable();
            threads.put(Thread.currentThread().getName(), tpoints);
        }

        TracePoint tp = (TracePoint)tpoints.get(point);
        if (tp == null) {
            tp = new TracePoint(point);
            tpoints.put(point, tp);
            points.add(point);
        }

        return tp;
    }

    
   /**
    * Get total "time" for the provided trace-point.
    */
    protected synchronized TracePoint internalCollectTrace(Object point) {
        // Fresh record used only as an accumulator; a point no thread has touched yields all
        // zeros.
        TracePoint globalElapsedTime = new TracePoint(point);
        for (Enumeration en = threads.keys(); en.hasMoreElements(); ) {
            Hashtable tpoints = (Hashtable)threads.get(en.nextElement());
            if (tpoints != null) {
                TracePoint tp = (TracePoint)tpoints.get(point);
                if (tp != null) {
                    globalElapsedTime.elapsedTime += tp.elapsedTime;
                    globalElapsedTime.nhits  += tp.nhits;
                    globalElapsedTime.reenterCounter  += tp.reenterCounter;
                }
            }
        }

        return globalElapsedTime;
    }


   /**
    * Start tracing on provided trace-point.
    */
    protected synchronized void internalStartTrace(Object point) {
        TracePoint tp = getTracePoint(point);
        tp.reenterCounter++;
        tp.nhits++;
        // Only the outermost entry sets startTime, so nested starts add hits but never count
        // overlapping time twice.
        if (tp.reenterCounter == 1) {
            tp.startTime = System.currentTimeMillis();
        }
    }


   /**
    * Stop tracing on provided trace-point.
    */
    protected synchronized void internalStopTrace(Object point) {
        long endtime = System.currentTimeMillis();
        TracePoint tp = getTracePoint(point);

        tp.reenterCounter--;
        // Example: start at 100, nested start, stop at 150 leaves depth 1, then stop at 180
        // reaches 0 and adds 80 ms.
        if (tp.reenterCounter==0) {
            tp.elapsedTime += endtime - tp.startTime;
            tp.startTime = 0;
        }
    }


   /**
    * Dump tracer internals (total time for all trace-points) into output stream.
    */
    protected synchronized void internalDumpToStream(OutputStream os) throws IOException {        
        PrintWriter out = new PrintWriter(os);
        for (Iterator i=points.iterator(); i.hasNext(); ) {
            Object point = i.next();
            out.print(point.toString());
            TracePoint tp = internalCollectTrace(point);
            // Prints name:elapsed,hits,depth; the trace in the stop example would print A:80,2,0
            // for point A.
            out.println( ":"+tp.elapsedTime+","+tp.nhits+","+tp.reenterCounter);
        }
        out.flush();
    }


   /**
    * Start trace.
    */
    public static void startTrace(Object point) {
        internalTracer.internalStartTrace(point);
    }


   /**
    * Stop trace.
    */
    public static void stopTrace(Object point) {
        internalTracer.internalStopTrace(point);
    }



   /**
    * Collect trace.
    */
    public static TracePoint collectTrace(Object point) {
        return internalTracer.internalCollectTrace(point);
    }


   /**
    * Dump tracer internals (total time for all trace-points) into output stream.
    */
    public static void dumpToStream(OutputStream os) throws IOException {
        // Rejects a null stream before any PrintWriter is built or the lock is taken.
        if (os == null) {
            throw new IOException("Output stream is not initialized.");
        }
        internalTracer.internalDumpToStream(os);
    }



}
