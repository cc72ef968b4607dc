package com.huawei.dataprocessor;

import com.huawei.dws.DwsClient;
import com.huawei.dws.DwsConfiguration;
import com.huawei.dws.ModuleInfo;
import com.huawei.gds.kafka.common.exception.DwsOperatorException;
import com.huawei.processortask.FileProcessorTask;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.csv.CSVParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common part of the data processors: the client and its configuration, and running the tasks on
 * threads and waiting for them.
 */
public abstract class AbstractDataProcessor implements DataProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractDataProcessor.class);

    /**
     * how many threads may be created per task before giving up on finding one with a free hash
     * number
     */
    private static final int MAX_THREAD_TRIES_PER_TASK = 1000;

    protected final DwsClient client;

    /**
     * The client's own configuration: its thread count has been fitted to the table (1 without
     * distribution key or in least-log mode), which the tasks rely on.
     */
    protected final DwsConfiguration conf;

    protected AbstractDataProcessor(DwsClient client) throws DwsOperatorException {
        if (client == null || client.getConfig() == null) {
            throw new DwsOperatorException("DwsClient is null. Can not process data.");
        }
        this.client = client;
        this.conf = client.getConfig();
    }

    @Override
    public DwsConfiguration getConfiguration() {
        return conf;
    }

    /**
     * Thread count of the table, at least 1.
     *
     * @return thread count
     */
    protected int getThreadCount() {
        // A configured count of 0 or less still runs one thread.
        return Math.max(1, conf.getThreadCount());
    }

    /**
     * Runs each task once on a pool of at most getThreadCount() threads and waits for all of them.
     *
     * @param tasks      tasks to run
     * @param threadName name prefix of the threads
     * @throws DwsOperatorException if a task failed or the wait was interrupted
     * @throws IOException if a task failed reading its data
     */
    protected void runTasks(List<? extends FileProcessorTask> tasks, String threadName)
            throws DwsOperatorException, IOException {
        // Returning early also avoids building a pool with a maximum size of 0, which
        // ThreadPoolExecutor rejects with IllegalArgumentException.
        if (tasks.isEmpty()) {
            return;
        }
        // There are never more threads than tasks: 8 configured threads and 3 tasks give a pool of
        // 3.
        int threadCount = Math.min(getThreadCount(), tasks.size());
        // The queue is unbounded, so execute never rejects a task. Tasks beyond the pool size wait
        // until a thread becomes free.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(threadPrefix(threadName)));
        try {
            for (FileProcessorTask task : tasks) {
                executor.execute(task);
            }
        } finally {
            // Shutting down in finally lets the threads end even if execute throws. Tasks already
            // queued still run to the end.
            executor.shutdown();
        }
        try {
            // There is no time limit on the wait; a slow batch only adds a log line every minute.
            while (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                LOGGER.info("{} waiting for {} tasks of [{}.{}].", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                        threadName, conf.getSchema(), conf.getTable());
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. The pool was only shut down, not
            // stopped, so its tasks keep running after this throws.
            Thread.currentThread().interrupt();
            throw new DwsOperatorException("Interrupted while waiting for " + threadName + " tasks.", e);
        }
        // A task keeps its exception instead of throwing it through the pool, so failures can only
        // be checked once every task has ended.
        checkTasks(tasks, threadName);
    }

    /**
     * Runs tasks that split one batch by the hash of the distribution key. A task takes the rows
     * whose hash matches its thread's number, the thread id modulo the thread count, so there must
     * be exactly getThreadCount() tasks and each must run on a thread of a different number. A
     * thread whose number is already taken is dropped before it starts.
     *
     * @param tasks      getThreadCount() tasks to run
     * @param threadName name prefix of the threads
     * @throws DwsOperatorException if a task failed or the wait was interrupted
     * @throws IOException if a task failed reading its data
     */
    protected void runHashedTasks(List<? extends FileProcessorTask> tasks, String threadName)
            throws DwsOperatorException, IOException {
        int threadCount = tasks.size();
        if (threadCount != getThreadCount()) {
            throw new DwsOperatorException("Hashed tasks " + threadCount + " do not match thread count "
                    + getThreadCount());
        }
        NamedThreadFactory threadFactory = new NamedThreadFactory(threadPrefix(threadName));
        Thread[] threads = new Thread[threadCount];
        int next = 0;
        int tries = 0;
        while (next < threadCount) {
            // With 4 tasks, creation stops after 4000 threads have been made without filling every
            // number.
            if (++tries > threadCount * MAX_THREAD_TRIES_PER_TASK) {
                throw new DwsOperatorException("Can not create threads for all " + threadCount + " hash numbers.");
            }
            Thread thread = threadFactory.newThread(tasks.get(next));
            // The long id is cast to int, which can give a negative value, and abs keeps the slot
            // index within 0 to threadCount - 1. For example, id 13 with 4 threads lands in slot
            // 1.
            int num = Math.abs((int) thread.getId() % threadCount);
            // A thread whose slot is taken is never started and is simply dropped. The next
            // newThread call gets a fresh id, and the thread names skip that number.
            if (threads[num] == null) {
                threads[num] = thread;
                next++;
            }
        }

        // All threads are created before any starts, so failing to fill every slot starts no task
        // at all.
        for (Thread thread : threads) {
            thread.start();
        }
        try {
            for (Thread thread : threads) {
                // Joining in slot order still waits for all of them, since each join returns as
                // soon as its thread has ended.
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DwsOperatorException("Interrupted while waiting for " + threadName + " tasks.", e);
        }
        checkTasks(tasks, threadName);
    }

    /**
     * Closes parsers that a processor does not read.
     *
     * @param recordsList parsers
     * @throws IOException if closing fails
     */
    protected void closeRecords(List<CSVParser> recordsList) throws IOException {
        // A null list and null entries are skipped, so callers may pass lists that hold no parser.
        if (recordsList == null) {
            return;
        }
        for (CSVParser records : recordsList) {
            if (records != null) {
                records.close();
            }
        }
    }

    private String threadPrefix(String threadName) {
        // The prefix carries the name of the calling thread, so the log ties each worker to the
        // batch thread that started it.
        return Thread.currentThread().getName() + "_" + threadName;
    }

    private void checkTasks(List<? extends FileProcessorTask> tasks, String threadName)
            throws DwsOperatorException, IOException {
        long readInsert = 0L;
        long writeInsert = 0L;
        long readUpdate = 0L;
        long writeUpdate = 0L;
        long readDelete = 0L;
        long writeDelete = 0L;
        Throwable failure = null;
        for (FileProcessorTask task : tasks) {
            if (task.getException() != null) {
                LOGGER.error("{} {} task of [{}.{}] failed: {}", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                        threadName, conf.getSchema(), conf.getTable(), task.getException().toString());
                // Only the first failure in task order is rethrown; the others are only logged.
                // The counts are summed for failed tasks too, but they are logged only when every
                // task succeeded.
                if (failure == null) {
                    failure = task.getException();
                }
            }
            readInsert += task.getReadInsertNum();
            writeInsert += task.getWriteInsertNum();
            readUpdate += task.getReadUpdateNum();
            writeUpdate += task.getWriteUpdateNum();
            readDelete += task.getReadDeleteNum();
            writeDelete += task.getWriteDeleteNum();
        }
        if (failure != null) {
            rethrow(failure);
        }
        LOGGER.info("{} {} tasks of [{}.{}] done, read insert {} update {} delete {}, "
                        + "write insert {} update {} delete {}.", ModuleInfo.MODULE_PROCESS_DATA.getValue(),
                threadName, conf.getSchema(), conf.getTable(), readInsert, readUpdate, readDelete,
                writeInsert, writeUpdate, writeDelete);
    }

    private static void rethrow(Throwable failure) throws DwsOperatorException, IOException {
        // Exceptions declared by runTasks, and unchecked ones, keep their type. Any other checked
        // throwable is wrapped in DwsOperatorException with its cause kept.
        if (failure instanceof DwsOperatorException) {
            throw (DwsOperatorException) failure;
        }
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        }
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        throw new DwsOperatorException(failure.getMessage(), failure);
    }
}
