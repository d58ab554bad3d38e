function hello()
% Sample MIM extension: prints a greeting.
disp('Hello from a MIM extension');
end
