package com.bytedance.ttgame.library.boot_manager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The boot tasks and their dependencies: an edge runs from each task to every task that names its
 * class in dependOns(). A named class that is not among the tasks (its module is not in the
 * build) is no dependency.
 */
class DirectedGraph {

    private final Map<BootTask, List<BootTask>> dependents = new HashMap<>();
    private final Map<BootTask, Integer> inDegrees = new HashMap<>();

    void buildGraph(Map<Class<?>, BootTask> tasks) {
        Map<String, BootTask> byName = new HashMap<>();
        for (Map.Entry<Class<?>, BootTask> entry : tasks.entrySet()) {
            byName.put(entry.getKey().getName(), entry.getValue());
            dependents.put(entry.getValue(), new ArrayList<>());
            inDegrees.put(entry.getValue(), 0);
        }
        for (BootTask task : tasks.values()) {
            List<String> dependOns = task.dependOns();
            if (dependOns == null) {
                continue;
            }
            for (String name : dependOns) {
                BootTask dependency = byName.get(name);
                if (dependency != null) {
                    dependents.get(dependency).add(task);
                    inDegrees.put(task, inDegrees.get(task) + 1);
                }
            }
        }
    }

    /** Every task after the tasks it depends on; a cycle has no such order and throws. */
    List<BootTask> topologicalSort() {
        Map<BootTask, Integer> remaining = new HashMap<>(inDegrees);
        Deque<BootTask> ready = new ArrayDeque<>();
        for (Map.Entry<BootTask, Integer> entry : remaining.entrySet()) {
            if (entry.getValue() == 0) {
                ready.add(entry.getKey());
            }
        }
        List<BootTask> sorted = new ArrayList<>();
        while (!ready.isEmpty()) {
            BootTask task = ready.poll();
            sorted.add(task);
            for (BootTask dependent : dependents.get(task)) {
                if (remaining.merge(dependent, -1, Integer::sum) == 0) {
                    ready.add(dependent);
                }
            }
        }
        if (sorted.size() < remaining.size()) {
            throw new IllegalStateException("boot tasks depend on each other in a cycle");
        }
        return sorted;
    }
}
