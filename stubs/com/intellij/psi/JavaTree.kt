/*
 * Stand-in for the IDE's Java PSI implementation: the tree of a Java file built from the JDK's own compiler
 * (javax.tools, com.sun.source), which parses and resolves. Children stand in source order with whitespace,
 * comment and token leaves between them, so that text and ranges are computed from the tree and edits follow.
 */
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.sun.source.tree.BinaryTree
import com.sun.source.tree.CaseTree
import com.sun.source.tree.CatchTree
import com.sun.source.tree.ClassTree
import com.sun.source.tree.CompilationUnitTree
import com.sun.source.tree.ConditionalExpressionTree
import com.sun.source.tree.DoWhileLoopTree
import com.sun.source.tree.EnhancedForLoopTree
import com.sun.source.tree.ExpressionTree
import com.sun.source.tree.ForLoopTree
import com.sun.source.tree.IdentifierTree
import com.sun.source.tree.IfTree
import com.sun.source.tree.LabeledStatementTree
import com.sun.source.tree.LiteralTree
import com.sun.source.tree.MemberSelectTree
import com.sun.source.tree.MethodInvocationTree
import com.sun.source.tree.ParenthesizedTree
import com.sun.source.tree.StatementTree
import com.sun.source.tree.SwitchTree
import com.sun.source.tree.SynchronizedTree
import com.sun.source.tree.Tree
import com.sun.source.tree.Tree.Kind
import com.sun.source.tree.TryTree
import com.sun.source.tree.UnaryTree
import com.sun.source.tree.VariableTree
import com.sun.source.tree.WhileLoopTree
import com.sun.source.util.JavacTask
import com.sun.source.util.TreePath
import com.sun.source.util.TreeScanner
import com.sun.source.util.Trees
import java.nio.file.Files
import java.util.IdentityHashMap
import javax.lang.model.element.Element
import javax.lang.model.element.ElementKind
import javax.lang.model.element.TypeElement
import javax.lang.model.element.VariableElement
import javax.tools.DiagnosticListener
import javax.tools.JavaFileObject
import javax.tools.SimpleJavaFileObject
import javax.tools.ToolProvider

internal open class Node(private val leafText: String? = null) : PsiElement {
  var par: Node? = null
  val kids = ArrayList<Node>()
  var cx: JavaCx? = null
  /** The javac tree this node was built from; null for leaves and for elements that resolving gives. */
  var path: TreePath? = null
  var resolved: Element? = null
  /** Offsets in the parsed text, used while building only. */
  var start = 0
  var end = 0

  val tree: Tree? get() = path?.leaf
  val element: Element? get() = resolved ?: path?.let { cx!!.trees.getElement(it) }
  private var textAt = -1
  private var cachedText = ""
  private val length: Int get() = text.length
  private val offset: Int get() = par?.let { p -> p.offset + p.kids.takeWhile { it !== this }.sumOf { it.length } } ?: 0
  private val root: Node get() = par?.root ?: this

  override val parent: PsiElement? get() = par
  override val firstChild: PsiElement? get() = kids.firstOrNull()
  override val nextSibling: PsiElement? get() = par?.kids?.let { it.getOrNull(it.indexOf(this) + 1) }
  /** Kept until the next edit of the file's tree. */
  override val text: String
    get() {
      if (leafText != null) return leafText
      if (textAt != cx!!.edits) cachedText = kids.joinToString("") { it.text }.also { textAt = cx!!.edits }
      return cachedText
    }
  override val textRange: TextRange get() = offset.let { TextRange(it, it + length) }
  override val containingFile: PsiFile? get() = root as? PsiFile
  override val project: Project get() = cx!!.project
  override val isValid: Boolean get() = root is PsiFile

  override fun delete() {
    cx!!.edits++
    par?.kids?.remove(this)
    par = null
  }

  /**
   * The element itself is inserted and returned, whereas IntelliJ may insert a copy of it and
   * return that copy.
   */
  override fun addBefore(element: PsiElement, anchor: PsiElement?): PsiElement {
    element as Node
    cx!!.edits++
    kids.add(kids.indexOf(anchor).takeIf { it >= 0 } ?: kids.size, element)
    element.par = this
    return element
  }

  override fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

  /** The child built from [t], while it is still a child. */
  @Suppress("UNCHECKED_CAST")
  fun <T> sub(t: Tree?): T? = t?.let { cx!!.nodes[it] }?.takeIf { it.par === this } as T?

  fun owner(): PsiClass? = cx!!.wrap(element?.enclosingElement) as? PsiClass

  override fun toString(): String = text
}

internal class WhiteSpace(text: String) : Node(text), PsiWhiteSpace
internal class Comment(text: String) : Node(text), PsiComment
internal class Token(text: String) : Node(text)
internal class Synthetic : Node()

internal class JavaFile(override val virtualFile: VirtualFile) : Node(), PsiJavaFile {
  val document = Document { text }
}

internal class ClassNode : Node(), PsiClass {
  /**
   * For a local or anonymous class, javac gives an empty name, so this stub returns an empty
   * string where IntelliJ returns null.
   */
  override val qualifiedName: String? get() = (element as? TypeElement)?.qualifiedName?.toString()
}

internal class MethodNode : Node(), PsiMethod {
  override val containingClass: PsiClass? get() = owner()
  override fun hasModifierProperty(name: String): Boolean = element?.modifiers.orEmpty().any { it.toString() == name }
}

internal open class VariableNode : Node(), PsiVariable {
  override val initializer: PsiExpression? get() = sub((tree as? VariableTree)?.initializer)
}

internal class FieldNode : VariableNode(), PsiField {
  override val name: String get() = element?.simpleName.toString()
  override val containingClass: PsiClass? get() = owner()
}

internal class CodeBlock : Node(), PsiCodeBlock {
  override val statements: Array<PsiStatement> get() = kids.filterIsInstance<PsiStatement>().toTypedArray()
  override val rBrace: PsiElement? get() = kids.lastOrNull { it is Token && it.text == "}" }
}

internal class CatchNode : Node(), PsiCatchSection {
  override val catchBlock: PsiCodeBlock? get() = sub((tree as CatchTree).block)
}

internal open class Expr : Node(), PsiExpression

internal class ReferenceExpr : Expr(), PsiReferenceExpression {
  override val referenceName: String?
    get() = when (val t = tree) {
      is MemberSelectTree -> t.identifier
      is IdentifierTree -> t.name
      else -> null
    }?.toString()
  override val referenceNameElement: PsiElement? get() = kids.lastOrNull { it is Token && it.text == referenceName }
  override val qualifierExpression: PsiExpression? get() = sub((tree as? MemberSelectTree)?.expression)
  /**
   * Each call builds a new node with no parent, children or text. That node is not valid, has no
   * containing file and is never the same object as the declaration in its file's tree, whereas
   * IntelliJ returns the declaration's own element inside its file.
   */
  override fun resolve(): PsiElement? = cx!!.wrap(element)
}

internal class ArgumentList : Node(), PsiExpressionList {
  override val expressions: Array<PsiExpression> get() = kids.filterIsInstance<PsiExpression>().toTypedArray()
}

internal class CallExpr : Expr(), PsiMethodCallExpression {
  override val methodExpression: PsiReferenceExpression get() = sub((tree as MethodInvocationTree).methodSelect)!!
  override val argumentList: PsiExpressionList get() = kids.first { it is PsiExpressionList } as PsiExpressionList
  override fun resolveMethod(): PsiMethod? = methodExpression.resolve() as? PsiMethod
  override fun accept(visitor: PsiElementVisitor) =
    if (visitor is JavaElementVisitor) visitor.visitMethodCallExpression(this) else super.accept(visitor)
}

internal open class Statement : Node(), PsiStatement {
  override val parent: PsiElement get() = par!!
}

internal class ExpressionStatement : Statement(), PsiExpressionStatement {
  override val expression: PsiExpression get() = kids.first { it is PsiExpression } as PsiExpression
}

internal class BlockStatement : Statement(), PsiBlockStatement {
  override val codeBlock: PsiCodeBlock get() = kids.first { it is PsiCodeBlock } as PsiCodeBlock
}

internal class DeclarationStatement : Statement(), PsiDeclarationStatement {
  override val declaredElements: Array<PsiElement> get() = kids.filter { it is PsiVariable || it is PsiClass }.toTypedArray()
}

internal class EmptyStatement : Statement(), PsiEmptyStatement
internal class SwitchLabel : Statement(), PsiSwitchLabelStatementBase

internal class IfStatement : Statement(), PsiIfStatement {
  private val t get() = tree as IfTree
  override val condition: PsiExpression? get() = sub(t.condition.inner())
  override val thenBranch: PsiStatement? get() = sub(t.thenStatement)
  override val elseBranch: PsiStatement? get() = sub(t.elseStatement)
}

internal class ForStatement : Statement(), PsiForStatement {
  private val t get() = tree as ForLoopTree
  /**
   * When a loop has several initializers or several updates, only the first is given here, whereas
   * IntelliJ gives one statement that covers all of them.
   */
  override val initialization: PsiStatement? get() = sub(t.initializer.firstOrNull())
  override val condition: PsiExpression? get() = sub(t.condition)
  override val update: PsiStatement? get() = sub(t.update.firstOrNull())
  override val body: PsiStatement? get() = sub(t.statement)
}

/**
 * One class serves both while and do-while loops, so the two cannot be told apart by type, unlike
 * IntelliJ, which has separate PsiWhileStatement and PsiDoWhileStatement types.
 */
internal class WhileStatement : Statement(), PsiConditionalLoopStatement {
  override val condition: PsiExpression?
    get() = sub(((tree as? WhileLoopTree)?.condition ?: (tree as DoWhileLoopTree).condition).inner())
  override val body: PsiStatement? get() = sub((tree as? WhileLoopTree)?.statement ?: (tree as DoWhileLoopTree).statement)
}

internal class ForeachStatement : Statement(), PsiForeachStatement {
  override val iteratedValue: PsiExpression? get() = sub((tree as EnhancedForLoopTree).expression)
  override val body: PsiStatement? get() = sub((tree as EnhancedForLoopTree).statement)
}

internal class LabeledStatement : Statement(), PsiLabeledStatement {
  override val statement: PsiStatement? get() = sub((tree as LabeledStatementTree).statement)
}

internal class SynchronizedStatement : Statement(), PsiSynchronizedStatement {
  override val lockExpression: PsiExpression? get() = sub((tree as SynchronizedTree).expression.inner())
  override val body: PsiCodeBlock? get() = sub((tree as SynchronizedTree).block)
}

internal class SwitchStatement : Statement(), PsiSwitchStatement {
  override val expression: PsiExpression? get() = sub((tree as SwitchTree).expression.inner())
  override val body: PsiCodeBlock? get() = kids.firstOrNull { it is PsiCodeBlock } as PsiCodeBlock?
}

internal class TryStatement : Statement(), PsiTryStatement {
  private val t get() = tree as TryTree
  /**
   * The resource list here spans from the first resource to the end of the last one, without the
   * parentheses, whereas IntelliJ's resource list includes them.
   */
  override val resourceList: PsiElement? get() = kids.firstOrNull { it is Synthetic }
  override val tryBlock: PsiCodeBlock? get() = sub(t.block)
  override val catchSections: Array<PsiCatchSection> get() = t.catches.mapNotNull { sub<PsiCatchSection>(it) }.toTypedArray()
  override val finallyBlock: PsiCodeBlock? get() = sub(t.finallyBlock)
}

/** Where a block is a block statement; elsewhere (method, lambda, try, catch, synchronized) it is a bare code block. */
private val STATEMENT_HOLDERS = setOf(
  Kind.BLOCK, Kind.CASE, Kind.IF, Kind.FOR_LOOP, Kind.ENHANCED_FOR_LOOP, Kind.WHILE_LOOP, Kind.DO_WHILE_LOOP, Kind.LABELED_STATEMENT,
)

private fun Tree.inner(): Tree = (this as? ParenthesizedTree)?.expression ?: this

/** Parses and analyzes the file with javac (errors are kept quiet, as the IDE keeps going on broken code) and builds its tree. */
internal fun parseJavaFile(project: Project, file: VirtualFile): PsiJavaFile {
  val text = Files.readString(file.toNioPath())
  val source = object : SimpleJavaFileObject(file.toNioPath().toUri(), JavaFileObject.Kind.SOURCE) {
    override fun getCharContent(ignoreEncodingErrors: Boolean): CharSequence = text
  }
  val task = ToolProvider.getSystemJavaCompiler()
    .getTask(null, null, DiagnosticListener<JavaFileObject> {}, listOf("-proc:none"), null, listOf(source)) as JavacTask
  val unit = task.parse().first()
  runCatching { task.analyze() }
  return JavaCx(project, Trees.instance(task), unit, text).buildFile(file)
}

internal class JavaCx(val project: Project, val trees: Trees, private val unit: CompilationUnitTree, private val text: String) {
  val nodes = IdentityHashMap<Tree, Node>()
  var edits = 0
  private val positions = trees.sourcePositions

  fun buildFile(file: VirtualFile): JavaFile = fill(JavaFile(file), 0, text.length, children(TreePath(unit)))

  /** A PSI element for what javac resolved to; null for kinds the code never asks for. */
  fun wrap(e: Element?): PsiElement? = when {
    e == null -> null
    e.kind == ElementKind.FIELD || e.kind == ElementKind.ENUM_CONSTANT -> FieldNode()
    e.kind == ElementKind.METHOD || e.kind == ElementKind.CONSTRUCTOR -> MethodNode()
    e.kind.isClass || e.kind.isInterface -> ClassNode()
    e is VariableElement -> VariableNode()
    else -> null
  }?.also { it.resolved = e; it.cx = this }

  private fun startOf(t: Tree) = positions.getStartPosition(unit, t).toInt()
  private fun endOf(t: Tree) = positions.getEndPosition(unit, t).toInt()

  /** Null for trees javac adds without a place in the text, such as a default constructor. */
  private fun child(p: TreePath, t: Tree?): Node? =
    if (t != null && startOf(t) >= 0 && endOf(t) > startOf(t)) build(TreePath(p, t)) else null

  private fun build(p: TreePath): Node {
    val t = p.leaf
    val parentKind = p.parentPath.leaf.kind
    val inBlock = parentKind == Kind.BLOCK || parentKind == Kind.CASE
    return when {
      t.kind == Kind.BLOCK && parentKind in STATEMENT_HOLDERS -> wrapIn(BlockStatement(), p, make(CodeBlock(), p))
      t.kind == Kind.VARIABLE && (inBlock || parentKind == Kind.FOR_LOOP) -> wrapIn(DeclarationStatement(), p, make(VariableNode(), p))
      t is ClassTree && inBlock -> wrapIn(DeclarationStatement(), p, make(ClassNode(), p))
      else -> make(nodeFor(t, p.parentPath.leaf), p)
    }
  }

  private fun nodeFor(t: Tree, parent: Tree): Node = when (t.kind) {
    Kind.METHOD -> MethodNode()
    Kind.CLASS, Kind.INTERFACE, Kind.ENUM, Kind.RECORD, Kind.ANNOTATION_TYPE -> ClassNode()
    Kind.VARIABLE -> if (parent is ClassTree) FieldNode() else VariableNode()
    Kind.BLOCK -> CodeBlock()
    Kind.CATCH -> CatchNode()
    Kind.EXPRESSION_STATEMENT -> ExpressionStatement()
    Kind.EMPTY_STATEMENT -> EmptyStatement()
    Kind.IF -> IfStatement()
    Kind.FOR_LOOP -> ForStatement()
    Kind.WHILE_LOOP, Kind.DO_WHILE_LOOP -> WhileStatement()
    Kind.ENHANCED_FOR_LOOP -> ForeachStatement()
    Kind.LABELED_STATEMENT -> LabeledStatement()
    Kind.SYNCHRONIZED -> SynchronizedStatement()
    Kind.SWITCH -> SwitchStatement()
    Kind.TRY -> TryStatement()
    Kind.CASE -> SwitchLabel()
    Kind.METHOD_INVOCATION -> CallExpr()
    Kind.IDENTIFIER, Kind.MEMBER_SELECT -> ReferenceExpr()
    else -> when (t) {
      is StatementTree -> Statement()
      is ExpressionTree -> Expr()
      else -> Node()
    }
  }

  private fun make(n: Node, p: TreePath): Node {
    n.path = p
    nodes[p.leaf] = n
    return fill(n, startOf(p.leaf), endOf(p.leaf), children(p))
  }

  private fun wrapIn(wrapper: Node, p: TreePath, inner: Node): Node {
    wrapper.path = p
    nodes[p.leaf] = wrapper
    return fill(wrapper, inner.start, inner.end, listOf(inner))
  }

  private fun childTrees(t: Tree): List<Tree> {
    val out = ArrayList<Tree>()
    t.accept(object : TreeScanner<Unit, Unit>() {
      override fun scan(tree: Tree?, p: Unit?): Unit? {
        tree?.let { out += it }
        return null
      }
    }, null)
    return out
  }

  private fun children(p: TreePath): List<Node> = when (val t = p.leaf) {
    is MethodInvocationTree -> listOfNotNull(child(p, t.methodSelect)) +
      fill(ArgumentList(), text.indexOf('(', endOf(t.methodSelect)), endOf(t), t.arguments.mapNotNull { child(p, it) })
    is TryTree -> {
      val resources = t.resources.mapNotNull { child(p, it) }
      listOfNotNull(resources.takeIf { it.isNotEmpty() }?.let { fill(Synthetic(), it.first().start, it.last().end, it) }) +
        childTrees(t).filter { it !in t.resources }.mapNotNull { child(p, it) }
    }
    // The IDE's switch body is one code block holding the labels and, after each `case ...:` label, its statements.
    is SwitchTree -> listOfNotNull(child(p, t.expression.inner())) +
      fill(CodeBlock(), text.indexOf('{', endOf(t.expression)), endOf(t), t.cases.flatMap { case ->
        val cp = TreePath(p, case)
        if (case.caseKind == CaseTree.CaseKind.RULE) listOfNotNull(child(p, case))
        else {
          val colon = text.indexOf(':', case.expressions.lastOrNull()?.let(::endOf) ?: startOf(case))
          listOf(fill(SwitchLabel().also { it.path = cp }, startOf(case), colon + 1, case.expressions.mapNotNull { child(cp, it) })) +
            case.statements.mapNotNull { child(cp, it) }
        }
      })
    is IfTree, is WhileLoopTree, is DoWhileLoopTree, is SynchronizedTree -> childTrees(t).mapNotNull { child(p, it.inner()) }
    else -> childTrees(t).mapNotNull { child(p, it) }
  }

  /** Puts the children in source order, dropping any that overlaps the one before, with leaves for the text between them. */
  private fun <N : Node> fill(n: N, start: Int, end: Int, children: List<Node>): N {
    n.cx = this
    n.start = start
    n.end = end
    var at = start
    for (k in children.sortedBy { it.start }) {
      if (k.start < at || k.end > end) continue
      leaves(n, at, k.start)
      n.kids += k
      k.par = n
      at = k.end
    }
    leaves(n, at, end)
    return n
  }

  /**
   * Text that no child tree covers is split here with no knowledge of Java tokens. A
   * multi-character operator such as `==` becomes one token per character, and the body of a
   * string literal is split into pieces, so white space inside it becomes a white-space leaf and
   * `//` inside it a comment leaf. In IntelliJ, an operator or a literal is a single token.
   */
  private fun leaves(n: Node, from: Int, to: Int) {
    var i = from
    while (i < to) {
      var j = i + 1
      val c = text[i]
      val leaf = when {
        c.isWhitespace() -> { while (j < to && text[j].isWhitespace()) j++; WhiteSpace(text.substring(i, j)) }
        text.startsWith("//", i) -> { j = text.indexOf('\n', i).let { if (it < 0 || it > to) to else it }; Comment(text.substring(i, j)) }
        text.startsWith("/*", i) -> { j = text.indexOf("*/", i + 2).let { if (it < 0 || it + 2 > to) to else it + 2 }; Comment(text.substring(i, j)) }
        c.isJavaIdentifierPart() -> { while (j < to && text[j].isJavaIdentifierPart()) j++; Token(text.substring(i, j)) }
        else -> Token(c.toString())
      }
      leaf.cx = this
      leaf.par = n
      n.kids += leaf
      i = j
    }
  }

  /** Literals, operators, parentheses, conditionals and constant variables; null for anything else. */
  fun evaluate(p: TreePath): Any? {
    fun sub(t: Tree) = evaluate(TreePath(p, t))
    return when (val t = p.leaf) {
      is LiteralTree -> t.value
      is ParenthesizedTree -> sub(t.expression)
      is IdentifierTree, is MemberSelectTree -> (trees.getElement(p) as? VariableElement)?.constantValue
      is ConditionalExpressionTree -> when (sub(t.condition)) {
        true -> sub(t.trueExpression)
        false -> sub(t.falseExpression)
        else -> null
      }
      is UnaryTree -> sub(t.expression)?.let { v ->
        when (t.kind) {
          Kind.LOGICAL_COMPLEMENT -> (v as? Boolean)?.not()
          Kind.UNARY_PLUS -> number(v)
          Kind.UNARY_MINUS -> binary(Kind.MINUS, 0, v)
          Kind.BITWISE_COMPLEMENT -> binary(Kind.XOR, -1, v)
          else -> null
        }
      }
      is BinaryTree -> binary(t.kind, sub(t.leftOperand) ?: return null, sub(t.rightOperand) ?: return null)
      else -> null
    }
  }

  private fun number(v: Any): Number? = if (v is Char) v.code else v as? Number

  private fun binary(k: Kind, a: Any, b: Any): Any? {
    if (k == Kind.PLUS && (a is String || b is String)) return "$a$b"
    if (a is Boolean && b is Boolean) return when (k) {
      Kind.AND, Kind.CONDITIONAL_AND -> a && b
      Kind.OR, Kind.CONDITIONAL_OR -> a || b
      Kind.XOR, Kind.NOT_EQUAL_TO -> a != b
      Kind.EQUAL_TO -> a == b
      else -> null
    }
    val x = number(a) ?: return null
    val y = number(b) ?: return null
    val floating = x is Double || x is Float || y is Double || y is Float
    val order = if (floating) x.toDouble().let { if (it < y.toDouble()) -1 else if (it > y.toDouble()) 1 else 0 }
                else x.toLong().compareTo(y.toLong())
    return when (k) {
      Kind.LESS_THAN -> order < 0
      Kind.GREATER_THAN -> order > 0
      Kind.LESS_THAN_EQUAL -> order <= 0
      Kind.GREATER_THAN_EQUAL -> order >= 0
      Kind.EQUAL_TO -> order == 0
      Kind.NOT_EQUAL_TO -> order != 0
      else -> {
        val shift = k == Kind.LEFT_SHIFT || k == Kind.RIGHT_SHIFT || k == Kind.UNSIGNED_RIGHT_SHIFT
        when {
          floating && !shift -> floating(k, x.toDouble(), y.toDouble())?.let { if (x is Double || y is Double) it else it.toFloat() }
          x is Long || (y is Long && !shift) -> integral(k, x.toLong(), y.toLong(), int = false)
          else -> integral(k, x.toInt().toLong(), y.toLong(), int = true)?.toInt()
        }
      }
    }
  }

  private fun floating(k: Kind, a: Double, b: Double): Double? = when (k) {
    Kind.PLUS -> a + b
    Kind.MINUS -> a - b
    Kind.MULTIPLY -> a * b
    Kind.DIVIDE -> a / b
    Kind.REMAINDER -> a % b
    else -> null
  }

  /** Int operands are widened and the result narrowed again; shift distances and `>>>` follow the int rules. */
  private fun integral(k: Kind, a: Long, b: Long, int: Boolean): Long? {
    val distance = (b and if (int) 31 else 63).toInt()
    return when (k) {
      Kind.PLUS -> a + b
      Kind.MINUS -> a - b
      Kind.MULTIPLY -> a * b
      Kind.DIVIDE -> if (b == 0L) null else a / b
      Kind.REMAINDER -> if (b == 0L) null else a % b
      Kind.AND -> a and b
      Kind.OR -> a or b
      Kind.XOR -> a xor b
      Kind.LEFT_SHIFT -> a shl distance
      Kind.RIGHT_SHIFT -> a shr distance
      Kind.UNSIGNED_RIGHT_SHIFT -> (if (int) a and 0xFFFFFFFFL else a) ushr distance
      else -> null
    }
  }
}
