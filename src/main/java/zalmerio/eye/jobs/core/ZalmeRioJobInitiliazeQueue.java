/*
 * A bounded FIFO job queue. push adds to the front of list and pop takes from the back. Entries in
 * userList are always served before entries in list. init must run first, because both lists are
 * null until then. A full queue drops new entries and logs at most once per ten minutes. pop
 * blocks until an entry arrives, the queue is closed or the thread is interrupted, and dispose
 * wakes any waiting pop.
 */
package zalmerio.eye.jobs.core;

import java.util.LinkedList;

public class ZalmeRioJobInitiliazeQueue extends ZalmeRioJobsQueue
{

    /**
     * The limit applies only to list; size still counts userList as well.
     */
    protected int maxSize=10000;
    protected LinkedList list=null;
    protected LinkedList userList=null;
    protected long lastErrorTime=0;

    public ZalmeRioJobInitiliazeQueue()
    {
        super();
    }

    public void add(ZalmeRioQueueJob job) throws Exception
    {
        // Sets the job's queue state to 1 before enqueuing it, even if push then drops the job.
        job.setQueueState(1);
        push(job);
    }

    public synchronized void push(Object obj)
    {
        if(obj==null)return;

        if(isClosed())return;

        if(list.size()>=maxSize)
        {
            // report once every 10 minute
            if(System.currentTimeMillis()-lastErrorTime>1000*60*10)
            {
                lastErrorTime=System.currentTimeMillis();
                log.error("Blocking queue is full ("+maxSize+")",
                        new Throwable());
            }
            // The entry is discarded without an exception, so the caller cannot tell that it was
            // dropped.
            return;
        }
        list.addFirst(obj);
        notifyAll();
    }

    public synchronized Object pop()
    {
        if(isClosed())return null;

        // The loop rechecks both lists after every wake-up, because notifyAll also wakes threads
        // that find nothing to take.
        while(true)
        {
            if(userList.size()>0)
            {
                Object o=userList.getLast();
                userList.removeLast();
                notifyAll();
                return o;
            }
            if(list.size()>0)
            {
                Object o=list.getLast();
                list.removeLast();
                notifyAll();
                return o;
            }

            try
            {
                wait();
            }
            catch(InterruptedException ie)
            {
                // An interrupt ends the wait and returns null, the same result a closed queue
                // gives.
                return null;
            }

            if(isClosed())return null;
        }

    }

    public synchronized int size()
    {
        return list.size()+userList.size();
    }

    public ZalmeRioQueueJob next() throws Exception
    {
        return (ZalmeRioQueueJob)pop();
    }

    public void dispose() throws Exception
    {
        super.dispose();
        // Waiters blocked in pop wake up, recheck isClosed and return null once it reports closed.
        synchronized(this)
        {
            notifyAll();
        }

    }

    public void init() throws Exception
    {
        list=new LinkedList();
        userList=new LinkedList();
    }

}
