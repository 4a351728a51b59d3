package kotlin.jvm.internal;

import java.util.Collection;

import reflection.ReflectionUnavailableError;

/**
 * Container identified only by its Java class, so equality and hash follow that class alone.
 */
public final class u implements ClassBasedDeclarationContainer {
    public final Class b;

    public u(Class jClass) {
        m_2.g(jClass, "jClass");
        this.b = jClass;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof u) && m_2.b(this.b, ((u) obj).b);
    }

    @Override
    public Class getJClass() {
        return this.b;
    }

    @Override
    public Collection getMembers() {
        throw new ReflectionUnavailableError();
    }

    @Override
    public int hashCode() {
        return this.b.hashCode();
    }

    @Override
    public String toString() {
        return this.b + " (Kotlin reflection is not available)";
    }
}
