/*
 * A process-wide singleton discovers boot tasks by reflection, orders them, and starts them when
 * lifecycle triggers arrive. config() must come first because it builds the SubModuleContext that
 * fillTasks passes to every task constructor. loadBootTasks then instantiates each module's Task
 * class, registers it and its sub-tasks in bootTasks keyed by class, and sorts them into
 * sortedTasks through DirectedGraph. onTrigger lets each trigger type fire once, and runTask hands
 * that type to every sorted task on the thread or executor the task asks for.
 */
package com.bytedance.ttgame.library.boot_manager;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.bytedance.ttgame.library.module_manager.Component;
import com.bytedance.ttgame.library.module_manager.ModuleManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BootManager {

    private static final String TAG = "BootManager";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile BootManager sInstance;

    private BootConfig config = null;
    /**
     * Keyed by task class, so registering the same class again replaces the earlier task.
     */
    private final Map<Class<?>, BootTask> bootTasks = new ConcurrentHashMap<>();
    /**
     * Filled only by sort(); runTask iterates this list alone, so tasks registered after
     * loadBootTasks are never started by a trigger.
     */
    private final ArrayList<BootTask> sortedTasks = new ArrayList<>();

    /**
     * One flag per trigger type; compareAndSet in onTrigger lets each type run its tasks at most
     * once.
     */
    private final AtomicBoolean sdkInitTrigger = new AtomicBoolean(false);
    private final AtomicBoolean afterMainTrigger = new AtomicBoolean(false);
    private final AtomicBoolean afterDidGetTrigger = new AtomicBoolean(false);
    private final AtomicBoolean attachBaseContextTrigger = new AtomicBoolean(false);
    private final AtomicBoolean afterDidAndIidGetTrigger = new AtomicBoolean(false);
    private final AtomicBoolean afterModuleInitTrigger = new AtomicBoolean(false);

    private SubModuleContext moduleContext = null;

    private boolean subProcessLimitFlag = false;
    private String subProcessName = "";

    private BootManager() {

    }

    public static BootManager getInstance() {
        if (sInstance == null) {
            synchronized (BootManager.class) {
                if (sInstance == null) {
                    sInstance = new BootManager();
                }
            }
        }
        return sInstance;
    }

    public void loadBootTasks() {
        long start = SystemClock.uptimeMillis();

        final List<Component> components = ModuleManager.INSTANCE.getAllComponents();
        // An empty module list is only logged; sort() still runs and leaves sortedTasks empty.
        if (components.size() == 0) {
            Log.e(TAG, "can not find any modules, please check !!");
        } else {
            for (Component component : components) {
                try {
                    // Each module's task class must be named
                    // com.bytedance.ttgame.module.<component name>.Task; a missing class or
                    // failing constructor is logged at verbose level and the loop moves on.
                    Class clazz = Class.forName("com.bytedance.ttgame.module." + component.getName() + ".Task");
                    fillTasks(clazz);
                } catch (Throwable e) {
                    Log.v(TAG, "load boot task failed " + component.getName());
                    // adattribution falls back to the tasks of its impls
                    if (component.getName().equals("adattribution")) {
                        loadBootTasksFormImpls(component);
                    }
                }
            }
        }
        sort();

        Log.d(TAG, "loadBootTasks finished and cost " + (SystemClock.uptimeMillis() - start));
    }

    private void loadBootTasksFormImpls(Component component) {
        // Applies the same naming rule to every key of the component's impl map; each failure is
        // logged and skipped on its own.
        for (String name : component.getImpls().keySet()) {
            try {
                Class clazz = Class.forName("com.bytedance.ttgame.module." + name + ".Task");
                fillTasks(clazz);
            } catch (Throwable throwable) {
                Log.v(TAG, "load boot task from impls failed " + name);
            }
        }
    }

    /**
     * 接收配置信息
     *
     * @param config 配置
     */
    public void config(BootConfig config) {
        this.config = config;
        // The module context is created here, so tasks loaded or added before config() receive a
        // null context.
        this.moduleContext = new SubModuleContext(config.getContext(), config.getSdkConfig());
    }

    /**
     * 初始化模块增加任务
     * @param clazz 任务类
     */
    public void addTask(Class<?> clazz) {
        try {
            // Unlike loadBootTasks this does not sort, so the task lands in bootTasks but not in
            // sortedTasks.
            fillTasks(clazz);
        } catch (Throwable throwable) {
            Log.e(TAG, "add boot task failed " + clazz.getName());
        }
    }

    private BootConfig getConfig() {
        // Reached only when runTask dispatches to an executor; a main-thread task triggered on the
        // main thread runs even without a config.
        if (config == null) {
            throw new IllegalArgumentException("must set config before call getInstance");
        }
        return config;
    }

    void addTask(Class<?> clazz, BootTask task) {
        try {
            bootTasks.put(clazz, task);
        } catch (Throwable e) {
            Log.e(TAG, "add task failed," + e.toString());
        }
    }

    public BootTask getTask(Class<?> clazz) {
        return bootTasks.get(clazz);
    }

    private void fillTasks(Class<?> clazz) {
        try {
            // The task class needs a public constructor taking SubModuleContext, otherwise
            // getConstructor throws and the error goes to the caller.
            Constructor<?> constructor = clazz.getConstructor(SubModuleContext.class);
            BootTask task = (BootTask) constructor.newInstance(moduleContext);
            addTask(clazz, task);

            // Sub-tasks are keyed by their runtime class, so two sub-tasks of the same class leave
            // only the last one registered.
            if (task.subTasks() != null) {
                for (BootTask subTask : Objects.requireNonNull(task.subTasks())) {
                    addTask(subTask.getClass(), subTask);
                }
            }
        } catch (Throwable throwable) {
            // rethrow re-raises the original throwable unchanged, so the callers' catch blocks see
            // the real cause rather than a wrapper.
            throw rethrow(throwable);
        }
    }

    private void sort() {
        // With no tasks, sortedTasks is left untouched.
        if (bootTasks.size() > 0) {
            try {
                DirectedGraph graph = new DirectedGraph();
                graph.buildGraph(bootTasks);
                // If sorting throws, the error is logged and sortedTasks falls back to map order,
                // so runTask, release and downgrade init still cover every loaded task.
                sortedTasks.addAll(graph.topologicalSort());
            } catch (Throwable e) {
                Log.e(TAG, "sorted tasks failed, " + e.toString());
                sortedTasks.clear();
                sortedTasks.addAll(bootTasks.values());
            }
        }
    }

    public void onTrigger(@TriggerType int type) {
        Log.d(TAG, "onTrigger " + type);

        // Downgrade only intercepts type 1: every task gets doInit at once and the trigger flags
        // are bypassed, so this repeats on each type-1 call, while other types still go through
        // the chain below.
        if (isDowngrade() && type == 1) {
            Log.e(TAG, "enter downgrade mode and init all tasks");
            // Equal sizes mean the sort covered every task, so dependency order is used; otherwise
            // map order also reaches tasks added after sorting.
            if (sortedTasks.size() == bootTasks.size()) {
                for (BootTask task : sortedTasks) {
                    task.doInit();
                }
            } else {
                for (BootTask task : bootTasks.values()) {
                    task.doInit();
                }
            }



            return;
        }

        // Types 4 and 2 both end in tryTriggerMainActivityTasks; e.g. if 4 arrives first nothing
        // runs, then when 2 arrives runTask(2) runs followed by runTask(4).
        if (type == 4 && afterMainTrigger.compareAndSet(false, true)) {
            // try post start
            tryTriggerMainActivityTasks();
        } else if (type == 1 && sdkInitTrigger.compareAndSet(false, true)) {
            runTask(type);
        } else if (type == 2 && afterDidGetTrigger.compareAndSet(false, true)) {
            runTask(type);
            // try post start
            tryTriggerMainActivityTasks();
        } else if (type == 8 && attachBaseContextTrigger.compareAndSet(false, true)) {
            runTask(type);
        } else if (type == 16 && afterDidAndIidGetTrigger.compareAndSet(false, true)) {
            runTask(type);
        } else if (type == 32 && afterModuleInitTrigger.compareAndSet(false, true)){
            runTask(type);
        }
    }

    /**
     * 资源释放回调，统一回调所有加入的task
     */
    public void onRelease() {
        Log.e(TAG, "onRelease");
        // 回收资源
        if (sortedTasks.size() == bootTasks.size()) {
            for (BootTask task : sortedTasks) {
                task.release();
            }
        } else {
            for (BootTask task : bootTasks.values()) {
                task.release();
            }
        }
    }

    /**
     * 降级默认false
     *
     * @return true表示降级
     */
    private boolean isDowngrade() {
        if (config == null) {
            // Without a config, downgrade counts as off, so onTrigger may be called before
            // config().
            return false;
        }
        return config.isDowngrade();
    }

    /**
     * 驱动任务执行
     */
    private void runTask(final int type) {
        // Checked once before the loop, so all main-thread tasks in this pass share the same
        // inline-or-post decision.
        final boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        for (final BootTask task : sortedTasks) {
            // Any runOn value other than 0, 1 or 3, e.g. 2, leaves the task unstarted for this
            // trigger.
            switch (task.runOn()) {
                // main thread
                case 0:
                    // On the main thread the task starts synchronously, before later tasks in the
                    // list are dispatched.
                    if (isMainThread) {
                        task.clearFlagAndTryStart(type);
                    } else {
                        getConfig().getMainExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                task.clearFlagAndTryStart(type);
                            }
                        });
                    }
                    break;
                // serial background executor
                case 1:
                    getConfig().getSerialExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            task.clearFlagAndTryStart(type);
                        }
                    });
                    break;
                // idle executor
                case 3:
                    getConfig().getIdleExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            task.clearFlagAndTryStart(type);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    private void tryTriggerMainActivityTasks() {
        // Runs the type-4 pass only after both the type-2 and type-4 triggers have been seen,
        // whichever comes second.
        if (afterDidGetTrigger.get() && afterMainTrigger.get()) {
            runTask(4);
        }
    }

    /**
     * 获取Task流程产生信息监听器
     */
    IBootTaskMonitor getBootTaskMonitor() {
        // Null when config is missing or no monitor was set.
        return config != null ? config.getTaskMonitor() : null;
    }

    public void waitTasks(BootTaskType bootTaskType) {
        try {
            final Class[] tasks = bootTaskType.value();
            if (tasks.length > 0) {
                for (Class clz : tasks) {
                    // A class with no registered task makes getTask return null; the resulting
                    // exception is caught below and the remaining waits are skipped.
                    getInstance().getTask(clz).waitInit();
                }
            }
        } catch (Throwable ex) {
            Log.e(TAG, "服务方法调用时，确保初始化任务完成出错 " + ex.toString());
        }
    }

    public void setLimitSubProcessName(String subProcessName) {
        this.subProcessName = subProcessName;
        // The flag is set even for an empty or null name.
        this.subProcessLimitFlag = true;
    }

    public boolean isSubProcessLimitFlag() {
        return subProcessLimitFlag;
    }

    public String getSubProcessName() {
        return subProcessName;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown without
        // being declared; the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
